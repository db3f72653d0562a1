package com.tools.sdk.appsflyer;

import com.appsflyer.e;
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
		if(!ChannelConfig.isGooglePlayChannel())
		{
			e.a().a(DeviceInfo.getTelephonyDeviceId());
		}
		e.a().b(DeviceInfo.getAndroidId());
        e.a().a(AppActivity.instance.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
    }
    
    public static void trackInstall(){
    }
    
    public static void setUserId(String userId){
        e.a().d(userId);
    }
    
    public static void trackEvent(String eventName, String paramName, String paramValue){        
        Map<String, Object> eventValue = new HashMap<String, Object>();  
        if("af_purchase".equals(eventName)){
            eventValue.put("af_currency", "USD");
            eventValue.put("af_revenue", paramValue);          
        }        
        else{
            eventValue.put(paramName, paramValue);
        }
        e.a().a(AppActivity.instance, eventName, eventValue);
    }
}
