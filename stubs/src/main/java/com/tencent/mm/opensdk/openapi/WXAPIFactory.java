/**
 * Stand-in for the WeChat open SDK's API factory. WeChat is not installed here unless a test says
 * so. Sent requests are kept. WeChat's answer comes back as an intent whose extras are read by
 * handleIntent:
 *   int "wx_resp_type"    - response type (5 = pay, answered with a PayResp)
 *   int "wx_resp_errcode" - the response's errCode (0 = success, -1 = error, -2 = user cancelled)
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    private static final String EXTRA_RESP_TYPE = "wx_resp_type";
    private static final String EXTRA_RESP_ERRCODE = "wx_resp_errcode";

    private static volatile boolean weChatInstalled;
    private static volatile BaseReq lastRequest;

    public static IWXAPI createWXAPI(Context context, String appId) {
        System.out.println("[WXAPI] createWXAPI appId=" + appId);
        // The context is ignored, while the SDK's API uses it to reach the installed WeChat app.
        return new LocalApi(appId);
    }

    /** Test hook: pretend WeChat is (or is not) installed. */
    public static void setWeChatInstalled(boolean installed) { weChatInstalled = installed; }

    /** Test hook: the last request passed to sendReq, or null. */
    public static BaseReq getLastRequest() { return lastRequest; }

    private static class LocalApi implements IWXAPI {
        private String appId;

        LocalApi(String appId) { this.appId = appId; }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            System.out.println("[WXAPI] registerApp " + appId);
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Returns the test flag, which stays false until setWeChatInstalled is called, instead
            // of checking the device as the SDK does.
            System.out.println("[WXAPI] isWXAppInstalled -> " + weChatInstalled);
            return weChatInstalled;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Only stores the request and reports the flag, while the SDK would open WeChat.
            lastRequest = req;
            System.out.println("[WXAPI] sendReq type=" + (req == null ? null : req.getType()) + " app=" + appId
                    + " -> " + weChatInstalled);
            return weChatInstalled;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra(EXTRA_RESP_TYPE) || !intent.hasExtra(EXTRA_RESP_ERRCODE)) {
                System.out.println("[WXAPI] handleIntent: no WeChat response in the intent");
                return false;
            }
            int type = intent.getIntExtra(EXTRA_RESP_TYPE, 0);
            BaseResp resp = type == 5 ? new PayResp() : null;
            if (resp == null || handler == null) {
                System.out.println("[WXAPI] handleIntent: unhandled response type " + type);
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 0);
            System.out.println("[WXAPI] handleIntent type=" + type + " errCode=" + resp.errCode);
            handler.onResp(resp);
            return true;
        }
    }
}
