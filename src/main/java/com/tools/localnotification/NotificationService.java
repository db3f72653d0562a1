/*
 * Runs a background service that posts the notifications handed over in its start intent.
 * onStartCommand reads parallel message and time arrays, replaces any earlier Timer, records the
 * latest time in lastScheduledTime and schedules one task per message. Each task posts its
 * notification, and a task whose time reaches lastScheduledTime stops the service, whose onDestroy
 * cancels the Timer.
 */
package com.tools.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {

	private Timer timer;
	private NotificationManager notificationManager;
	private CharSequence title;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate() {
		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		this.title = getText(R.string.local_notification_title);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A missing intent or array, or a redelivery after both switches were turned off, ends the
		// service without scheduling anything.
		if (!shouldStart(intent, flags)){
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		
		
		String[] notifyMessages = intent.getStringArrayExtra("NOTIFICATION_CONTENTS");
		
		long[] notifyTimes = intent.getLongArrayExtra("NOTIFICATION_TIMES");
		
		// A new start replaces the messages of the last one.
		if (this.timer != null) {
			this.timer.cancel();
		}
		lastScheduledTime = 0;

		// The Timer runs on a daemon thread.
		this.timer = new Timer("NotificationService Timer", true);

		// Remember the latest time, before any task can run, so the service stops after the last notification
		for (long notifyTime : notifyTimes) {
			if(lastScheduledTime < notifyTime){
				lastScheduledTime = notifyTime;
			}
		}

		for (int i = 0; i < notifyMessages.length; i++) {

			long notifyTime = notifyTimes[i];
			
			// Times are absolute epoch milliseconds; Timer runs a task whose date has already
			// passed right away.
			Date date = new Date(notifyTime);

			TimerTask task = createNotifyTask(toNotificationId(i),
					notifyMessages[i], notifyTime);

			timer.schedule(task, date);
		}

		// Asks the system to redeliver this intent if the process is killed, which is when the
		// START_FLAG_REDELIVERY check in shouldStart applies.
		return Service.START_REDELIVER_INTENT;
	}

	private long lastScheduledTime = 0;
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean shouldStart(Intent intent, int flags) {
		boolean shouldStart = true;
		
		// Only a redelivered start consults the stored switches, read from the
		// ageofwarriors_config preferences; a fresh start relies on the caller's check.
		if (flags == Service.START_FLAG_REDELIVERY) {
			
			SharedPreferences sp = getSharedPreferences("ageofwarriors_config", MODE_PRIVATE);
			
			shouldStart = sp.getBoolean("BUILD", false) || sp.getBoolean("COMBAT", false);

		}
		return shouldStart 
				&& (intent != null 
				&& intent.getStringArrayExtra("NOTIFICATION_CONTENTS") != null
				&& intent.getLongArrayExtra("NOTIFICATION_TIMES") != null);
	}

	/**
	 * Message index 0 becomes notification id 200 and index 1 becomes 201, so a later start reuses
	 * the same ids and replaces earlier notifications.
	 */
	private int toNotificationId(int i) {
		return i + 200;
	}

	private TimerTask createNotifyTask(final int notificationId, final String message, 
			final long time) {
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				notificationManager.notify(notificationId, buildNotification(message, time));
				
				// Tasks at the maximum time stop the service; earlier ones leave it running for
				// the rest.
				if(time >= lastScheduledTime){
					stopSelf();
				}
			}
		};
		return task;
	}

	@SuppressWarnings("deprecation")
	private Notification buildNotification(String message, long time) {
		Intent notificationIntent = new Intent(this,AppActivity.class);
		
		// Tapping the notification opens AppActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		Notification notification = new Notification.Builder(this)
		.setSmallIcon(R.drawable.icon)
		.setTicker("War Storm")
		.setContentTitle(title)
		.setContentText(message)
		.setContentIntent(pendingIntent)
		.setNumber(1)
		.getNotification();

		// default sound and vibration
		notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		// auto cancel
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;

		// The shown timestamp is the scheduled time, not the moment the task ran.
		notification.when = time;

		notification.ledARGB = 0xffff0000;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 500;

		return notification;
	}

	@Override
	public void onDestroy() {

		if (this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
			this.timer = null;
		}
		super.onDestroy();
	}
}
