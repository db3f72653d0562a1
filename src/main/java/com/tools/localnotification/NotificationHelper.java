/*
 * Collects pending local notifications as message-to-time pairs and hands them to
 * NotificationService. Callers run init first, which creates the map and the native binding, then
 * add entries with addLocalPush and call startNotificationService. createServiceIntent packs the
 * map into two parallel arrays and returns null when there is nothing to send or when both the
 * BUILD and COMBAT switches are off. release queues the native teardown and drops the map.
 */
package com.tools.localnotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.DataTools;

import java.util.HashMap;
import java.util.Set;

public class NotificationHelper {
	/**
	 * Keyed by message text, so adding the same message twice keeps only the later time; the map
	 * is null before init and after release.
	 */
	private static HashMap<String, Long> localPushTimes;
	
	public static void init(){
		localPushTimes = new HashMap<String, Long>();
		initJNI();
	}
	
	private static native void initJNI();
	
	public static void cancelAllLocalPush(){
		localPushTimes.clear();
	}
	
	public static void addLocalPush(String message, long time){
		localPushTimes.put(message, time);
	}
	
	/**
	 * Only BUILD and COMBAT are stored; any other type is ignored.
	 */
	public static void setLocalPushSwitch(String type, boolean isOpen){
		if(type.equals("BUILD")){
			DataTools.saveBoolean("BUILD", isOpen);
		}else if(type.equals("COMBAT")){
			DataTools.saveBoolean("COMBAT", isOpen);
		}
	}
	
	public static void startNotificationService(){
		Intent intent = createServiceIntent();
		if(intent != null){
			AppActivity.instance.startService(intent);
		}
	}
	
	public static Intent createServiceIntent() {
		Intent intent;
		if ((localPushTimes == null || localPushTimes.isEmpty()) 
				|| (!DataTools.getPrefs().getBoolean("BUILD", false) 
				&& !DataTools.getPrefs().getBoolean("COMBAT", false))) {
			intent = null;
		} else {
			Set<String> messages = localPushTimes.keySet();
			// Index i of both arrays describes one notification, and the service pairs them by
			// position.
			String[] notifyMessages = new String[messages.size()];
			long[] notifyTimes = new long[messages.size()];

			int index = 0;
			for (String message : messages) {
				notifyMessages[index] = message;
				notifyTimes[index] = localPushTimes.get(message);
				index++;
			}

			intent = new Intent(AppActivity.instance, NotificationService.class);
			intent.putExtra("NOTIFICATION_CONTENTS", notifyMessages);
			intent.putExtra("NOTIFICATION_TIMES", notifyTimes);
		}
		return intent;
	}

	public static void stopNotificationService() {
		NotificationManager notificationManager = (NotificationManager) AppActivity.instance
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		Intent intent = new Intent(AppActivity.instance, NotificationService.class);
		AppActivity.instance.stopService(intent);
	}

	public static void release(){
		
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			@Override
			public void run() {
				releaseJNI();
			}
		});
		
		if(localPushTimes.size() > 0){
			localPushTimes.clear();
		}
		localPushTimes = null;
	}
	
	private static native void releaseJNI();
}
