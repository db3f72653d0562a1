/*
 * Bridges Facebook login, sharing and app-event logging to native game code. A request first sets
 * the static fbState and any share fields. If a current access token with a user ID exists, it
 * dispatches at once; otherwise it triggers the activity's login flow. dispatchState caches the
 * token, user ID and profile name, then either queues the native OnGetFacebookUserID callback on
 * the game scene or calls the activity's shareLink. All state is static and shared across calls,
 * and init must run before any FBEvent method because it creates the logger.
 */
package com.tools.sdk.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.zaltalin.stormofwar.AppActivity;

import java.math.BigDecimal;
import java.util.Currency;

public class facebookActivity {
	protected static final String TAG = facebookActivity.class.getName();
	/**
	 * These hold the last shareFacebook arguments; dispatchState reads only shareLinkUrl and
	 * shareMessage.
	 */
	private static String shareTitle = "";
	private static String shareDescription = "";
	private static String shareImageUrl = "";
	private static String shareLinkUrl = "";
	private static String shareMessage = "";

	private static String accessToken = "";
	private static String userId = "";
	private static String userName = "";
	private static boolean isInitialized = false;
	static private AppEventsLogger appEventsLogger;
	
	public facebookActivity()
	{
		init();
	}
	
	public static void init()
	{
		initJNI();
		appEventsLogger = 
					             AppEventsLogger.newLogger(AppActivity.instance.getApplicationContext());
	}
	
	
	public enum FB_STATE {
		FB_STATE_INIT, FB_STATE_LOGIN, FB_STATE_SHARE 
	}
	/**
	 * Selects what dispatchState does and keeps the last requested value, so a later dispatchState
	 * repeats the last login or share request.
	 */
	private static FB_STATE fbState = FB_STATE.FB_STATE_INIT;
	
	
	public static void dispatchState()
	{
		// The cached token, user ID and name are refreshed only when the token is valid; otherwise
		// the previously cached values are what gets sent.
		if(hasValidToken()) {
			accessToken = AccessToken.getCurrentAccessToken().getToken();
			userId = AccessToken.getCurrentAccessToken().getUserId();
			Profile profile = Profile.getCurrentProfile();
			// The profile can be null, in which case userName keeps its previous value.
			if(profile != null) {
				userName = profile.getName();
			}
		}
		
		switch (fbState) {
		case FB_STATE_LOGIN:
		    // queueEvent runs the native callback on the game scene rather than on the caller's
		    // thread.
		    AppActivity.instance.gameScene.queueEvent(new Runnable()
		    {
		        @Override
		        public void run()
		        {
                    OnGetFacebookUserID(accessToken, userId, userName);
		        }
		    });
			break;
		case FB_STATE_SHARE:
			AppActivity.instance.shareLink(shareLinkUrl, shareMessage);
			break;
		default:
			break;
		}
	}
    private static boolean hasValidToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// A token counts only if one exists and its user ID is non-empty.
		return token != null && !token.getUserId().isEmpty();
	}

	private static void loginAndDispatch() {
        // Dispatches at once when logged in; otherwise it opens the login UI and leaves fbState
        // set for a later dispatchState.
        if (hasValidToken()) {
			dispatchState();
		} else {
			AppActivity.instance.performLoginClick();
		}
	}
	public static void getFacebookInfo() {
	}
	public static void inviteFriends(String title, String userIds) {
	}

	private static void shareAndDispatch()
	{
		if (hasValidToken()) {
			dispatchState();
		} else {
			AppActivity.instance.performLoginClick();
		}
	}

	public static void loginFacebook(boolean read, boolean publish)
	{
		// Stores the permission choices in the static fields declared further down.
		readPermissions = read;
		publishPermissions = publish;

		// fbState must be set before dispatching, because dispatchState switches on it.
		fbState = FB_STATE.FB_STATE_LOGIN;
		loginAndDispatch();
	}
	
	public static void shareFacebook(String title, String picturetitle, String imageUrl, String linkUrl, String message)
	{
		shareTitle = title;
		shareDescription = picturetitle;
		shareImageUrl = imageUrl;
		shareMessage = message;
		shareLinkUrl = linkUrl;
		// The share fields are assigned before the state changes, so a dispatch always sees this
		// request's link and message.
		fbState = FB_STATE.FB_STATE_SHARE;
		shareAndDispatch();
	}

	protected static boolean readPermissions = false;
	protected static boolean publishPermissions = false;

	public static void FBopenSessionRemoteToken(boolean b_login, String s_token, String type)
	{
	}
	
	public static boolean HasAvailableFacebookAccount()
	{
		return hasValidToken();
	}
	
	public static void FBcloseSession()
	{
	    // Clears the current token so hasValidToken returns false, and later login or share
	    // requests go through the login UI.
	    AccessToken.setCurrentAccessToken(null);
        AccessToken.b();
	}
    public static void getFriends()
    {
    }

	public static native void OnShareFacebookSucc();
    public static native void OnGetFacebookUserID(String token, String userId, String userName);
    private static native void initJNI();
    public static void FBEventPurchasePeopleSum(float count, String content)
    {
        // Logs fb_mobile_purchase with count as the value to sum and the content ID as its one
        // parameter.
        Bundle params=new Bundle(); 
        params.putString("fb_content_id", content); 
        appEventsLogger.logEvent("fb_mobile_purchase", count, params);
    }
    
    
    public static void FBEventLevelUp(int level)
    {
        appEventsLogger.logEvent("fb_mobile_level_achieved", level);
    }
    
    public static void FBEventPurchaseMoneySum(float money, String currency, String content)
    {
        // Logs spent credits with money as the value and currency and content ID as parameters.
        Bundle params=new Bundle(); 
        params.putString("fb_content_id", content); 
        params.putString("fb_currency", currency);
        appEventsLogger.logEvent("fb_mobile_spent_credits", money,params);
    }
    
    public static void FBEventDefine(String eventName, boolean hasNumber, float value, String key, String content)
    {
        Bundle params=new Bundle(); 
        params.putString(key, content);
        
        // When hasNumber is false, value is ignored and only the single key/content parameter is
        // logged.
        if(hasNumber)
        {
            appEventsLogger.logEvent(eventName,value, params);
        }
        else
        {
            appEventsLogger.logEvent(eventName, params);
        }
    }

    public static void FBEventPurchase(float amount)
    {
        // Logs a purchase in USD. BigDecimal.valueOf widens the float to double first, so 0.99f
        // becomes 0.9900000095367432.
        appEventsLogger.logPurchase(BigDecimal.valueOf(amount),Currency.getInstance("USD"));
    }
}
