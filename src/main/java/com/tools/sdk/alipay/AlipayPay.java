/*
 * Starts an Alipay payment for a prepared order string on a new background thread. The SDK's
 * result map is handed to the activity's message handler as message 8006, so the result is handled
 * there and not on the calling thread.
 */
package com.tools.sdk.alipay;

import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.zaltalin.stormofwar.AppActivity;

import java.util.Map;

public class AlipayPay
{
    public static void pay(final String orderInfo)
    {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
				PayTask alipay = new PayTask(AppActivity.instance);
				boolean showLoading = true;
				// The result map is passed on unchanged as msg.obj for the handler of what 8006 to
				// read.
				Map<String, String> result = alipay.payV2(orderInfo, showLoading);

                
                Message msg = new Message();
                msg.what = 8006;
                msg.obj = result;
                AppActivity.messageHandler.sendMessage(msg);
            }
        };

        // Runs the payment on a worker thread
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
