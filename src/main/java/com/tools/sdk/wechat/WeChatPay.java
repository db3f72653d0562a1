/*
 * Starts WeChat in-app payments and relays results to the activity's message handler. The static
 * pay lazily creates one shared instance that registers the app ID and checks that WeChat is
 * installed. It then fills a PayReq, signs its fields with an MD5 digest and sends it. onResp
 * forwards the error code of payment responses as message 8009. The first appId passed decides
 * registration, since later calls reuse the instance.
 */
package com.tools.sdk.wechat;

import android.os.Message;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.network.CryptoTools;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WeChatPay
{
    private static WeChatPay instance;
    private IWXAPI wxApi;
    /**
     * Reused across payments; each send overwrites every field it signs.
     */
    private PayReq payReq;
    
    public WeChatPay(String appId) {
        wxApi = WXAPIFactory.createWXAPI(AppActivity.instance, null);
        wxApi.registerApp(appId);
        payReq = new PayReq();
    }

    public static void pay(String appId, String partnerId, String prepayId, String timeStamp, String nonceStr)
    {
        if(null == instance) {
            instance = new WeChatPay(appId);
        }
        
        if(instance.isWxAvailable()) {
            instance.sendPayRequest(appId, partnerId, prepayId, timeStamp, nonceStr);
        }
    }
    
    public static IWXAPI getApi()
    {
        // Returns null until the first pay call has created the instance.
        if(null != instance)
            return instance.wxApi;
        else
            return null;
    }
    
    public static void onResp(BaseResp resp)
    {
        // Only responses of type 5 are forwarded. notifyError carries any errCode under message
        // 8009, including success codes.
        if(5 != resp.getType()) return;
        if(null == instance) return;
        
        instance.notifyError(resp.errCode);
    }
    
    private boolean isWxAvailable()
    {
        boolean bval = true;
        
        if(null == instance || null == wxApi) {
            bval = false;
        } else {
            // When WeChat is missing, error -1 is posted and false is returned.
            if(!wxApi.isWXAppInstalled()) {
                bval = false;
                notifyError(-1);
            }
            
            bval = wxApi.isWXAppInstalled();
        }
        
        return bval;
    }
    
    private void notifyError(int error)
    {
        Message msg = new Message();
        msg.what = 8009;
        msg.obj = error;
        AppActivity.messageHandler.sendMessage(msg);
    }
    
    private void sendPayRequest(String appId, String partnerId, String prepayId, String timeStamp, String nonceStr)
    {
        payReq.appId = appId;
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        // The package field must be exactly "prepay_id=" plus the prepay ID, and it is signed in
        // that form.
        payReq.packageValue = "prepay_id=" + prepayId;
        payReq.nonceStr = nonceStr;
        payReq.timeStamp = String.valueOf(currentTime());
        
        // The names are added in ascending alphabetical order; signParams joins them in list
        // order, so the signature depends on this order.
        List<NameValuePair> signParams = new LinkedList<>();
        signParams.add(new BasicNameValuePair("appid", payReq.appId));
        signParams.add(new BasicNameValuePair("noncestr", payReq.nonceStr));
        signParams.add(new BasicNameValuePair("package", payReq.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", payReq.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", payReq.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", payReq.timeStamp));
        payReq.sign = signParams(signParams);
        
        wxApi.sendReq(payReq);
    }
    
    // Joins the parameters as name=value& pairs, appends the key and digests the result
    private String signParams(List<NameValuePair> params)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < params.size(); ++i) {
            sb.append(params.get(i).getName());
            sb.append('=');
            sb.append(params.get(i).getValue());
            sb.append('&');
        }
        
        // The key follows the last '&', so the digested text reads appid=...&timestamp=...&key=...
        // before md5Hex.
        sb.append("key=");
        sb.append("YOUR_WECHAT_API_KEY");
        return CryptoTools.md5Hex(sb.toString()); 
    }
    
    private long currentTime()
    {
        // Integer division truncates to whole seconds, for example 12345678 ms becomes 12345.
        long time = System.currentTimeMillis() / 1000;
        return time;
    }
}
