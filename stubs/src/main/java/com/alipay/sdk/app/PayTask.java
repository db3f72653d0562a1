/**
 * Stand-in for the Alipay payment task: it runs synchronously on the caller's worker thread and,
 * with no Alipay app or server here, answers every payment as cancelled by the user (unpaid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String lastOrderInfo;

    public PayTask(Activity activity) { System.out.println("[PayTask] new task for " + activity); }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        Map<String, String> result = new HashMap<>();
        // Always answers 6001 and shows no payment screen, unlike the Alipay SDK, which runs the
        // actual payment.
        result.put("resultStatus", "6001");
        result.put("memo", "Payment cancelled by the user");
        result.put("result", "");
        System.out.println("[PayTask] payV2 " + orderInfo + " showLoading=" + showLoading + " -> " + result);
        return result;
    }

    /** Test hook: the order info of the last payV2 call, or null. */
    public static String getLastOrderInfo() { return lastOrderInfo; }
}
