/*
 * Sends Flurry events from native code only when the channel allows Flurry and setEnabled(true)
 * has been called. enabled starts false, so nothing is logged until then.
 */
package com.tools.sdk.flurry;

import com.flurry.android.FlurryAgent;
import com.zaltalin.stormofwar.ChannelConfig;

import java.util.HashMap;
import java.util.Map;

public class FlurryTrack {
    public static void init(){
        initJNI();
    }
    
    public static void TrackEvent(String eventName, String params){
        if(ChannelConfig.isFlurryEnabled() == false)
        {
        	return;
        }
        if(!enabled)
        {
        	return;
        }
        // An empty params string logs a bare event; otherwise the whole string goes under the
        // single key "param".
        if("".equals(params))
        {
        	FlurryAgent.logEvent(eventName);
        }
        else
        {
            Map<String, String> paramMap = new HashMap<String, String>();   
            paramMap.put("param", params);
	        FlurryAgent.logEvent(eventName, paramMap); 
        }
    }
    
    private static boolean enabled = false;
    
    public static void setEnabled(boolean enabled)
    {
    	FlurryTrack.enabled = enabled;
    }
    
    private static native void initJNI();
}
