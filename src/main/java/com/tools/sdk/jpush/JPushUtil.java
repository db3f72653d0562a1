/*
 * Sets the push alias through JPush. setAlias stores the alias and posts it to
 * AppActivity.messageHandler as message 8008. applyAlias hands an alias to JPushInterface together
 * with aliasCallback. On code 6002 that callback posts message 8008 again after a delay, but only
 * when the network check returns 1.
 */
package com.tools.sdk.jpush;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.CommonTools;
import com.zaltalin.stormofwar.GameApplication;

import java.util.Set;

public class JPushUtil
{
	/**
	 * Last alias given to setAlias. The callback works with its own alias parameter, not with this
	 * field.
	 */
	private static String alias = null;

	private static final TagAliasCallback aliasCallback = new TagAliasCallback() 
	{
		@Override
		public void gotResult(int code, String alias, Set<String> tags) 
		{
			switch (code) 
			{
			case 0:
				Log.i("JPushUtil", "Set tag and alias success");
				break;

			case 6002:
				Log.i("JPushUtil", "Failed to set alias and tags due to timeout. Try again after 60s.");
				if (CommonTools.Gelib_IsNetWorking() == 1)
				{
					// The delay is 1000 * 60 = 60000 ms. The alias reposted is the one the
					// callback received.
					AppActivity.messageHandler.sendMessageDelayed(AppActivity.messageHandler.
									obtainMessage(8008, alias), 1000 * 60);
				}
				else
				{
					Log.i("JPushUtil", "No network");
				}
				break;

			default:
				Log.e("JPushUtil", "Failed with errorCode = " + code);
			}
		}
	};

	public static void init() 
	{
		initJNI();
	}

	public static void setAlias(String alias) 
	{
		JPushUtil.alias = alias;
		AppActivity.messageHandler.sendMessage(AppActivity.messageHandler.
						obtainMessage(8008, alias));
	}

	public static void applyAlias(String alias) 
	{
		JPushInterface.setAliasAndTags(AppActivity.instance.getApplicationContext(), alias, null, aliasCallback);
	}
	
	public static void initPush() 
	{
		JPushInterface.setDebugMode(false);
		JPushInterface.init(GameApplication.instance);
	}

	private static native void initJNI();
}
