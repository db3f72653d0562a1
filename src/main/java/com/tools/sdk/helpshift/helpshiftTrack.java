/*
 * Exposes Helpshift support to native code: the FAQ and conversation screens open on the UI thread
 * of AppActivity.instance, while the user identifier and the notification count request run
 * directly on the caller's thread. init only registers the native side through initJNI.
 */
package com.tools.sdk.helpshift;

import com.helpshift.support.Support;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.GameApplication;

import java.util.HashMap;
import java.util.Map;

public class helpshiftTrack 
{	
	public static void init()
	{
		initJNI();
	}
	
	public static void showHelpShift()
	{
		AppActivity.instance.runOnUiThread(new Runnable() 
	    {
	    	@Override
	    	public void run()
	    	{
	    		Support.showFAQs(AppActivity.instance);	    		
	    	}
	    });	
	}
	
	public static void showHelpShiftContantUs( String[] kv )
	{		
		// Keys are array positions turned into strings, so {"a","b"} becomes {"0":"a","1":"b"}.
		// The map is final so the UI-thread Runnable can capture it.
		final Map<String, String> dict = new HashMap<String, String>();
		for (int i = 0; i < kv.length; ++i) 
		{
			dict.put("" + i, kv[i]);
		}
		
		AppActivity.instance.runOnUiThread(new Runnable() 
	    {
	    	@Override
	    	public void run()
	    	{
	    		Support.showConversation(AppActivity.instance, dict);	    		
	    	}
	    });    
	}
	
	public static void SetUserInHelpShift(String roleName )
	{
		Support.setUserIdentifier(roleName);
	}
	
	public static int GetHelpShiftNewResponseCount()
	{
		com.helpshift.support.Support.getNotificationCount(AppActivity.instance.newResponseCountHandler, AppActivity.instance.emptyHandler);
		// Returns whatever AppActivity.newResponseCount holds when getNotificationCount returns;
		// the two handlers passed in belong to AppActivity.
		return AppActivity.newResponseCount;
	}
	
	public static void InitHelpShift()
	{
		if (null != GameApplication.instance)
		{
			GameApplication.instance.initHelpshift();
		}
	}
	
	private static native void initJNI();
}
