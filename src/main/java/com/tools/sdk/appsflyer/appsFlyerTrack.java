/*
 * Registers native hooks and starts AppsFlyer tracking with device identifiers, then forwards user
 * IDs and game events to it. initSdk must run first because it calls initJNI and starts tracking.
 * trackEvent maps purchase events onto fixed currency and revenue keys.
 */
package com.tools.sdk.appsflyer;

import com.appsflyer.AppsFlyerLib;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.ChannelConfig;
import com.tools.routine.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class appsFlyerTrack {
    private static native void initJNI();
    
    public static void initSdk(){
        //first init jni
        initJNI();
		// The telephony device ID is attached only outside the Google Play channel, while the
		// Android ID is always set.
		if(!ChannelConfig.isGooglePlayChannel())
		{
			AppsFlyerLib.getInstance().setImeiData(DeviceInfo.getTelephonyDeviceId());
		}
		AppsFlyerLib.getInstance().setAndroidIdData(DeviceInfo.getAndroidId());
        AppsFlyerLib.getInstance().startTracking(AppActivity.instance.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }
    
    public static void trackInstall(){
    }
    
    public static void setUserId(String userId){
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }
    
    public static void trackEvent(String eventName, String paramName, String paramValue){        
        Map<String, Object> eventValue = new HashMap<String, Object>();  
        // Purchases ignore paramName: for example, ("af_purchase", "x", "4.99") sends
        // {af_currency=USD, af_revenue=4.99}, while any other event sends {paramName=paramValue}.
        if("af_purchase".equals(eventName)){
            eventValue.put("af_currency", "USD");
            eventValue.put("af_revenue", paramValue);          
        }        
        else{
            eventValue.put(paramName, paramValue);
        }
        AppsFlyerLib.getInstance().trackEvent(AppActivity.instance, eventName, eventValue);
    }
}
