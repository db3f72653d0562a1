/*
 * Robolectric tests of the store bridge GEStoreUtils: Google Play billing through IabHelper,
 * Alipay and Amazon channels chosen by manifest meta-data, and WeChat pay. Results are read from
 * the calls standin.Engine records, such as transactionSuccess and productDataReceived, with last
 * picking the newest one. play resets the billing store, the product ids, Play services
 * availability and storeRefreshPending before each test, since these are static and would
 * otherwise carry over between tests. Game.until and Game.frames wait while the game runs, while
 * waitFor only sleeps and polls.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.billing.v3.IabHelper;
import com.google.billing.v3.Purchase;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tools.sdk.CommonSDK;
import com.tools.store.GEStoreUtils;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Before
	public void play() throws Exception {
		Game.play();
		IabHelper.resetStore();
		GEStoreUtils.productIds.clear();
		// 0 keeps Play services available; the setup-failure test sets 1 to reach the error-dialog
		// path.
		GoogleApiAvailability.setAvailability(0);
		// a fresh process: nothing in the program makes a ready store unready
		AppActivity.storeRefreshPending = false;
	}

	@Test
	public void googlePlayLoadsPricesReportsLeftoverAndNewPurchasesOnceAndConsumesThem() throws Exception {
		// A separate helper buys coins before the program sets up its store, so that purchase is
		// already owned and unconsumed when the program looks. The callback keeps it in left for
		// the expected report.
		Purchase[] left = new Purchase[1];
		IabHelper earlier = new IabHelper(Game.activity, "k");
		earlier.startSetup(null);
		IabHelper.approveNextPurchase();
		earlier.launchPurchaseFlow(Game.activity, "coins", 1, (r, p) -> left[0] = p);
		Game.until(() -> left[0] != null);

		// Buying before the store is set up fails at once with transactionFailed(false).
		GEStoreUtils.buy("gems");
		assertEquals(1, Engine.count("transactionFailed(false)"));
		GEStoreUtils.SetProductID("gems");
		GEStoreUtils.SetProductID("coins");
		IabHelper.addProduct("gems", "$0.99");
		// Only gems has a price, so coins is reported as undefine in the same position. The test
		// waits for storeRefreshPending before reading the prices.
		GEStoreUtils.initGPStore();
		Game.until(() -> AppActivity.storeRefreshPending);
		assertEquals("productDataReceived([gems, coins], [$0.99, undefine])", last("productDataReceived"));

		// The leftover purchase is reported once, as order id, original JSON and signature (see
		// success), then consumed.
		GEStoreUtils.checkUnfinished();
		Game.until(() -> Engine.count("transactionSuccess") == 1);
		assertEquals(success(left[0]), last("transactionSuccess"));
		GEStoreUtils.consumOrder(left[0].getOrderId());
		Game.frames(2);

		// No purchase is approved. Right after these two calls the failure count goes from 1 to 2,
		// and it reaches 3 later, so one failure is reported at once and the other only after the
		// store answers.
		GEStoreUtils.buy("gems");
		GEStoreUtils.buy("gems");
		assertEquals(2, Engine.count("transactionFailed(false)"));
		Game.until(() -> Engine.count("transactionFailed(false)") == 3);

		IabHelper.approveNextPurchase();
		GEStoreUtils.buy("gems");
		Game.until(() -> Engine.count("transactionSuccess") == 2);
		String bought = last("transactionSuccess");
		// The order id captured as group 1 must also be the JSON's orderId, the JSON must name
		// gems, and \S+ is the signature.
		assertTrue(bought, bought.matches("transactionSuccess\\((order-[^,]+), \\{\"orderId\":\"\\1\",\"productId\":\"gems\".*\\}, \\S+\\)"));
		// Three more frames must not repeat the report.
		Game.frames(3);
		assertEquals(2, Engine.count("transactionSuccess"));

		// a later call reports from memory: it needs no main looper, where a query would answer
		GEStoreUtils.checkUnfinished();
		// Waits until three more step calls are recorded, without running the main looper, so any
		// report here has to come from memory.
		int frame = Engine.count("step") + 3;
		waitFor(() -> Engine.count("step") >= frame);
		assertEquals(3, Engine.count("transactionSuccess"));
		assertEquals(bought, last("transactionSuccess"));

		// 19 is the length of transactionSuccess(, so the substring is the order id up to the
		// first comma.
		GEStoreUtils.consumOrder(bought.substring(19, bought.indexOf(',')));
		Game.frames(2);
		// Once consumed, the purchase is not reported again, so the count stays at 3.
		GEStoreUtils.checkUnfinished();
		Game.frames(3);
		assertEquals(3, Engine.count("transactionSuccess"));
	}

	@Test
	public void failedSetupGoesToLuaForEnAndroidAndWithoutPlayServicesDataGoesOutUnchanged() throws Exception {
		GEStoreUtils.SetProductID("gems");
		IabHelper.addProduct("gems", "$0.99");
		// With the default gateway, a setup failure is sent to Lua on the GL thread.
		IabHelper.failNextSetup();
		GEStoreUtils.initGPStore();
		Game.until(() -> Engine.count("SetErrorToLua") == 1);
		assertTrue(Engine.await("SetErrorToLua(Android IAP:Problem setting up").startsWith("GLThread"));

		// With gateway cn_android the same failure is only logged: the AppActivity log then holds
		// two such lines, Lua hears it only once, no prices go out and storeRefreshPending stays
		// false.
		meta("GameGateway", "cn_android");
		IabHelper.failNextSetup();
		GEStoreUtils.initGPStore();
		Game.frames(3);
		assertEquals(1, Engine.count("SetErrorToLua"));
		assertEquals(2, ShadowLog.getLogsForTag("AppActivity").stream().filter(l -> l.msg.contains("iab Error: Problem setting up")).count());
		assertEquals(0, Engine.count("productDataReceived"));
		assertFalse(AppActivity.storeRefreshPending);

		// With availability 1, the product data goes out at once, before any frame, with every
		// price undefine. A frame later a dialog shows the error code.
		GoogleApiAvailability.setAvailability(1);
		GEStoreUtils.initGPStore();
		assertEquals("productDataReceived([gems], [undefine])", last("productDataReceived"));
		Game.frames(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("error 1"));
		// A second init sends the data again but makes no new dialog, so the latest dialog is
		// still the first one.
		GEStoreUtils.initGPStore();
		Game.frames(2);
		assertEquals(2, Engine.count("productDataReceived"));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void chinaPaysThroughAlipayOnAWorkerAndAmazonThroughItsStore() throws Exception {
		// Channel china treats the argument as Alipay order info. The payment runs on a worker
		// thread and posts its result to messageHandler as message 8006, which waitFor finds still
		// queued because it never runs the main looper.
		meta("Channel", "china");
		GEStoreUtils.buy("order=1");
		waitFor(() -> AppActivity.messageHandler.hasMessages(8006));
		assertEquals("order=1", PayTask.getLastOrderInfo());

		// Channel amazon hands buy to the Amazon store. checkUnfinished, with storeRefreshPending
		// set, asks for purchase updates with reset false. Neither reports a failure to the
		// engine.
		meta("Channel", "amazon");
		GEStoreUtils.buy("gems");
		AppActivity.storeRefreshPending = true;
		GEStoreUtils.checkUnfinished();
		assertEquals(Arrays.asList("purchase gems", "purchaseUpdates reset=false"), com.amazon.device.iap.b.getRequests());
		assertEquals(0, Engine.count("transactionFailed"));
	}

	@Test
	public void weChatPayNeedsTheAppSendsASignedRequestAndToastsTheAnswer() throws Exception {
		// Without WeChat installed, nothing is sent and a failure toast is posted; idling the main
		// looper shows it.
		WXAPIFactory.setWeChatInstalled(false);
		CommonSDK.WechatCallPay("wxapp", "1900", "wx42", "Sign=WXPay", "n0nce");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertNull(WXAPIFactory.getLastRequest());

		WXAPIFactory.setWeChatInstalled(true);
		CommonSDK.WechatCallPay("wxapp", "1900", "wx42", "Sign=WXPay", "n0nce");
		PayReq req = (PayReq) WXAPIFactory.getLastRequest();
		// The expected signature takes the request fields as key=value in alphabetical order,
		// joined by &, with the key appended. The MD5 of that is written as 32 uppercase hex
		// digits: %032X keeps leading zeros, and BigInteger(1, ...) keeps the digest positive.
		// package is prepay_id= plus the prepay id.
		String signed = "appid=wxapp&noncestr=n0nce&package=prepay_id=wx42&partnerid=1900&prepayid=wx42&timestamp="
				+ req.timeStamp + "&key=YOUR_WECHAT_API_KEY";
		assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes()))), req.sign);

		// Answer code 0 toasts success and -2 toasts failure.
		answer(0);
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		answer(-2);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Creates WXPayEntryActivity with a pay answer in its extras, then idles the main looper so
	 * the toast it posts is shown.
	 */
	private static void answer(int code) {
		Robolectric.buildActivity(WXPayEntryActivity.class,
				new Intent().putExtra("wx_resp_type", 5).putExtra("wx_resp_errcode", code)).create();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes a value into the app's manifest meta-data, where it stays for the rest of the test.
	 */
	private static void meta(String key, String value) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString(key, value);
	}

	private static String success(Purchase p) {
		return "transactionSuccess(" + p.getOrderId() + ", " + p.getOriginalJson() + ", " + p.getSignature() + ")";
	}

	/**
	 * The loop keeps overwriting found, so the latest call with prefix is returned, or null when
	 * there is none.
	 */
	private static String last(String prefix) {
		String found = null;
		for (String call : Engine.calls()) {
			found = call.startsWith(prefix) ? call : found;
		}
		return found;
	}

	/** Waits without running the main looper. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 2000 tries of 5 ms, about ten seconds; the final check fails the test if the
		// condition never held.
		for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(5);
		}
		assertTrue(condition.getAsBoolean());
	}
}
