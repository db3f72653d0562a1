/*
 * Gives native code static entry points for payment and platform calls. init does nothing but call
 * the native initJNI. WechatCallPay hands its five order fields to WeChatPay.pay in the same
 * order. The Huawei, Efun and lifecycle methods have empty bodies, so calling them has no effect.
 */
package com.tools.sdk;

import android.content.Intent;

import com.tools.sdk.wechat.WeChatPay;

public class CommonSDK {
	public static void init(){
		initJNI();
	}
	
	
	public static void HuaweiCallPay(){}
	public static void HuaweiInitPayParam(){}
	public static void HuaweiSetPayParam(String key, String value){}
	
	public static void onResume(){}
	public static void onPause(){}
	public static void onDestroy(){}
	public static void onStart(){}
	public static void onRestart(){}
	public static void onStop(){}
	public static void onActivityResult(int requestCode, int resultCode, Intent data){}

	public static void WechatCallPay(String appid, String partnerid,
			String prepayid, String packageValue, String noncestr) {
		// Nothing is checked here, so null or empty values reach WeChatPay.pay exactly as the
		// caller gave them.
		WeChatPay.pay(appid, partnerid, prepayid, packageValue, noncestr);
	}
	
	//efun功能
	public static void EfunLogin(){}
	public static void EfunSwitchAccount(){}
	public static void EfunPay(String orderId,String productId,String tag,String productName,String roleId,float	productPrice,String productDesc,String zoneId,String gameRev){}
	public static void EfunSetPlatformStatu(String gameRev,String vipLevel,String country,String zoneId,String roleCTime,int category){}
	
	//jni
	private static native void releaseJNI();
	private static native void initJNI();
}
