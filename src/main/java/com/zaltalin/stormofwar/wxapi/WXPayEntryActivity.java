/*
 * Passes its launching intent to the shared WeChat API, which calls onResp with the payment
 * result, and that result is forwarded to WeChatPay. The activity finishes at once without showing
 * anything.
 */
package com.zaltalin.stormofwar.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tools.sdk.wechat.WeChatPay;

/**
 * The activity the WeChat app answers with a payment result; the result goes to WeChatPay.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IWXAPI api = WeChatPay.getApi();
		// When WeChatPay has no API, the intent is dropped and the activity just finishes.
		if (api != null) {
			api.handleIntent(getIntent(), this);
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		WeChatPay.onResp(resp);
	}
}
