/*
 * Forwards user, server, registration, login and purchase events to the smasManager singleton.
 * Each call does nothing unless ChannelConfig.isAnalyticsEnabled() is true at that moment. init
 * only registers the native side through initJNI.
 */
package com.tools.sdk.mat;

import com.zaltalin.stormofwar.ChannelConfig;
import com.spx.smas.smasManager;

public class MatTrack 
{
	public static void init()
	{		
		initJNI();
	}
	
	public static void SetUserUid(String uid)
	{
		if (ChannelConfig.isAnalyticsEnabled())
		{
			smasManager.getInstance().setUserUid(uid);
		}
	}
	
	public static void SetServerId(String serverId)
	{
		if (ChannelConfig.isAnalyticsEnabled())
		{
			smasManager.getInstance().setServerUid(serverId);
		}
	}
	
	public static void TrackRegSucc(String uid)
	{
		if (ChannelConfig.isAnalyticsEnabled())
		{
			smasManager.getInstance().trackRegSucess(uid);
		}
	}
	
	public static void TrackLoginSucc(String uid)
	{
		if (ChannelConfig.isAnalyticsEnabled())
		{
			smasManager.getInstance().trackLoginSucess(uid);
		}
	}
	
	public static void TrackPurchase(double price, String orderUid)
	{
		if (ChannelConfig.isAnalyticsEnabled())
		{
			// Prints the price and order id to standard output before forwarding them.
			System.out.println("TrackPurchase:" + price + "order_uid:" + orderUid);
			smasManager.getInstance().trackPurchaseSucess(price, orderUid);
		}
	}
	
	private static native void initJNI();
}
