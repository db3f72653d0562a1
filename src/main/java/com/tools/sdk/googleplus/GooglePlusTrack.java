/*
 * Queues Google Play Games requests such as sign-in, achievements and leaderboards, and runs them
 * once the shared GoogleApiClient is connected. Each request appends an action code to
 * pendingActions and its arguments to matching FIFO lists. connectOrProcess then either starts a
 * connection or, when already connected, drains the queue at once; onConnected also drains it.
 * Connection failures are resolved through request code 1051, and onActivityResult reconnects on
 * success. init must run first to build the client, and fetched player info waits in static fields
 * until sendUserInfo passes it to native code.
 */
package com.tools.sdk.googleplus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.PlusShare;
import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

import java.util.ArrayList;

public class GooglePlusTrack {
	/**
	 * Only request code 1051 is handled. Clearing isResolving lets a later failure start a new
	 * resolution, and a successful result reconnects so that onConnected runs the queue.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 1051) {
			Log.d("GooglePlusActivity", "onActivityResult: RC_SIGN_IN, resultCode = " + resultCode);

			isResolving = false;
			if (resultCode == Activity.RESULT_OK) {
				Log.d("GooglePlusActivity", "onActivityResult: RC_SIGN_IN (OK)");
				apiClient.connect();
			} else {
				Log.d("GooglePlusActivity", "onActivityResult: RC_SIGN_IN (Error)");
				BaseGameUtils.showActivityResultError(AppActivity.instance, requestCode, resultCode, "error");
			}
		}
	}
	
	private static GoogleApiClient apiClient = null;
	private static String accountName = null;
	private static String playerId = null;
	private static String displayName = null;
	
	private static final int PUBLISHER_ACTION_REQUEST_ACCOUNTS_PERMISSION = 1;
	private static final int PUBLISHER_ACTION_ACHIEVEMENT_GRANT = 2;
	private static final int PUBLISHER_ACTION_ACHIEVEMENT_PROGRESSIVE_GRANT = 3;
	private static final int PUBLISHER_ACTION_ACHIEVEMENT_SHOW_UI = 4;
	private static final int PUBLISHER_ACTION_LEADERBOARD_SHOW_UI = 5;
	private static final int PUBLISHER_ACTION_LEADERBOARD_POST_SCORE = 6;
	
	/**
	 * Argument lists are consumed in the order of their actions. For example, POST_SCORE("a",10)
	 * then SHOW_UI("b") leaves leaderboardIds as [a,b]: POST_SCORE takes "a" and 10, and SHOW_UI
	 * then takes "b".
	 */
	private static ArrayList<Integer> pendingActions = new ArrayList<Integer>();
	
	private static ArrayList<String> leaderboardIds = new ArrayList<String>();
	private static ArrayList<Integer> leaderboardScores = new ArrayList<Integer>();
	private static ArrayList<String> achievementIds = new ArrayList<String>();
	private static ArrayList<Integer> incrementSteps = new ArrayList<Integer>();
	
	/**
	 * Set while a resolution is running, so repeated failures start only one resolution.
	 */
	private static boolean isResolving = false;

	private static GoogleApiClient.ConnectionCallbacks connectionCallbacks =
	   		new GoogleApiClient.ConnectionCallbacks() {
			   			
	   			@Override
	   			public void onConnected(Bundle connectionHint) {
	   				runPendingActions();
	   			}
	   			
	   			@Override
	   			public void onConnectionSuspended(int cause) {
	   				// Reconnects right away after a suspension; onConnected then drains any queued
	   				// actions.
	   				GooglePlusTrack.apiClient.connect();
	   			}
	   		};

    private static GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
    		new GoogleApiClient.OnConnectionFailedListener() {
			
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					if (!isResolving) {
						isResolving = true;
						// resolveConnectionFailure returning false means no resolution started, so
						// the flag is reset to let the next failure try again.
						if (!BaseGameUtils.resolveConnectionFailure(AppActivity.instance, apiClient, result, 1051, AppActivity.instance.getString(R.string.unknown_error)))
							isResolving = false;
					}
				}
			};
	/**
	 * Set by fetchUserInfo and cleared by sendUserInfo, so each fetch reaches native code at most
	 * once.
	 */
	private static boolean pendingUserInfo = false;
    
	/**
	 * apiClient must already be built by init. While a connection is in progress, this adds
	 * nothing and relies on onConnected to run the queue.
	 */
	private static void connectOrProcess(){
		if(AppActivity.isPlayServicesAvailable()){
			if (!apiClient.isConnected()) {
		    	if (!apiClient.isConnecting()) {
		    		apiClient.connect();
		    	}
		    }	    
		    else{
		    	runPendingActions();
		    }
		}
	}
	
	
	private static void disconnect(){
		// Acts only on a connected client, signing out of Games before disconnecting.
		if(apiClient != null && apiClient.isConnected()){
			Games.signOut(apiClient);
			apiClient.disconnect();
		}
	}
	
	/**
	 * Runs queued actions in order, taking each action's arguments from the front of its list,
	 * then empties the queue.
	 */
	private static void runPendingActions() {
	    for (int i = 0; i < pendingActions.size(); i++) {
	    	switch (pendingActions.get(i)) {
	    		case PUBLISHER_ACTION_REQUEST_ACCOUNTS_PERMISSION:
	    			// User info is fetched only when ensurePermission for GET_ACCOUNTS returns
	    			// true.
	    			if (AppActivity.ensurePermission(Manifest.permission.GET_ACCOUNTS, 1)) {
	    				fetchUserInfo(true);
	    			}
	    			break;
	    		case PUBLISHER_ACTION_LEADERBOARD_SHOW_UI:
	    			// The ID is removed before the Runnable is posted, so list order stays matched
	    			// to actions even though the UI starts later.
	    			final String leaderboardId = leaderboardIds.remove(0);
	    			AppActivity.instance.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							AppActivity.instance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId), 1052);
						}});
	    			break;
	    		case PUBLISHER_ACTION_LEADERBOARD_POST_SCORE:
	    			Games.Leaderboards.submitScore(apiClient, leaderboardIds.remove(0), leaderboardScores.remove(0));
	    			break;
	    		case PUBLISHER_ACTION_ACHIEVEMENT_SHOW_UI:    
	    			AppActivity.instance.runOnUiThread(new Runnable(){
						@Override
						public void run() {
	    					AppActivity.instance.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1053);
						}});    			
	    			break;
	    		case PUBLISHER_ACTION_ACHIEVEMENT_GRANT:
	    			Games.Achievements.unlock(apiClient, achievementIds.remove(0));
	    			break;
	    		case PUBLISHER_ACTION_ACHIEVEMENT_PROGRESSIVE_GRANT:
	    			Games.Achievements.increment(apiClient, achievementIds.remove(0), incrementSteps.remove(0));
	    			break;
	    		default:
	    			break;
	    	}
	    }
	    pendingActions.clear();
	}
	
	public static void OpenAchievementUI(){
		if(AppActivity.isPlayServicesAvailable()){
			pendingActions.add(PUBLISHER_ACTION_ACHIEVEMENT_SHOW_UI);
			connectOrProcess();
		}
    }
    
    public static void CompleteAchievement(String id){
    	if(AppActivity.isPlayServicesAvailable()){
	    	pendingActions.add(PUBLISHER_ACTION_ACHIEVEMENT_GRANT);
	    	achievementIds.add(id);
	    	connectOrProcess();
    	}
    }
    
    /**
     * This has no availability check of its own; connectOrProcess still does nothing without Play
     * Services, so the entries stay queued until a later drain.
     */
    public static void IncrementAchievement(String id, int stepNumber){
    	pendingActions.add(PUBLISHER_ACTION_ACHIEVEMENT_PROGRESSIVE_GRANT);
    	achievementIds.add(id);
    	incrementSteps.add(stepNumber);
    	connectOrProcess();
    }
    
    /**
     * Queues a score submission with its leaderboard ID and score in parallel lists.
     */
    public static void UploadLeaderboardsScroe(String id, int score){
    	if(AppActivity.isPlayServicesAvailable()){
	    	pendingActions.add(PUBLISHER_ACTION_LEADERBOARD_POST_SCORE);
	    	leaderboardIds.add(id);
	    	leaderboardScores.add(score);
	    	connectOrProcess();
    	}
    }
    
    public static void OpenLeaderboardsUI(String id){
    	if(AppActivity.isPlayServicesAvailable()){
	    	pendingActions.add(PUBLISHER_ACTION_LEADERBOARD_SHOW_UI);
	    	leaderboardIds.add(id);
	    	connectOrProcess();
    	}
    }
    
    public static void GooglePlusShare(String body,String url){
    	
    	if(AppActivity.isPlayServicesAvailable()){
	    	// Opens the share dialog directly with request code 1054 and does not use the API
	    	// client.
	    	Intent intent = new PlusShare.Builder(AppActivity.instance)
	    			.setType("text/plain").setText(body)
	    			.setContentUrl(Uri.parse(url)).getIntent();
	    	AppActivity.instance.startActivityForResult(intent, 1054);
    	}
    }
    
    
    public static void initClient(){
    	// Attaches the static callbacks above and enables the Games connecting popup.
    	apiClient = new GoogleApiClient.Builder(AppActivity.instance)
		.addConnectionCallbacks(connectionCallbacks)
		.addOnConnectionFailedListener(connectionFailedListener)
		.addApi(Games.API, Games.GamesOptions.builder().setShowConnectingPopup(true).build())
		.build(); 
    }
    
    public static void SwitchAccount() {
    	
    	if(AppActivity.isPlayServicesAvailable()){
    		// Disconnects first, so Login's queued account request triggers a fresh connect.
    		disconnect();
    		Login();
    	}
    }
    
    public static void Login(){
    	
    	if(AppActivity.isPlayServicesAvailable()){
	    	pendingActions.add(PUBLISHER_ACTION_REQUEST_ACCOUNTS_PERMISSION);
	    	connectOrProcess();
    	}
    }
    
    public static void Logout(){
    	if(AppActivity.isPlayServicesAvailable()){
    		disconnect();
    	}
    }
    
    public static native void OnGetGooglePlusUserInfo(String accountName, String displayName, String playerId);
    private static native void initJNI();
    public static void init(){
    	initJNI();
    	if(AppActivity.isPlayServicesAvailable()){
    		// Without Play Services apiClient stays null, and every request that reaches
    		// connectOrProcess returns early.
    		initClient();
    	}
    }
    
    public static void sendUserInfo()
    {
    	// Passes the cached info to native code only if a fetch happened since the last send;
    	// otherwise it does nothing.
    	if(pendingUserInfo)
    	{
    		pendingUserInfo = false;
    		OnGetGooglePlusUserInfo(accountName, displayName, playerId);
    	}
    }
    
    
    public static void fetchUserInfo(boolean gotOwnerAccount)
    {
    	// Requires a connected client. If gotOwnerAccount is false and there is no display name,
    	// all three sent values equal playerId.
    	displayName = Games.Players.getCurrentPlayer(apiClient).getDisplayName();
    	playerId = Games.Players.getCurrentPlayer(apiClient).getPlayerId();
    	if (displayName == null)
    	{
    		displayName = playerId;
    	}
    	if ( gotOwnerAccount == true)
    	{
    		accountName = Games.getCurrentAccountName(apiClient);
    	}
    	else
    	{
    		accountName = playerId;
    	}
    	pendingUserInfo = true;
    }
}
