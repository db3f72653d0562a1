/** Stand-in for the Facebook SDK app events logger: keeps every logged event as a readable line. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
	private static final List<String> EVENTS = new ArrayList<>();

	/** Activates the app (called on resume). */
	public static void activateApp(Context context) {
		System.out.println("[Facebook] AppEventsLogger.activateApp " + context.getPackageName());
	}

	public static AppEventsLogger newLogger(Context context) {
		System.out.println("[Facebook] AppEventsLogger.newLogger " + context.getPackageName());
		return new AppEventsLogger();
	}

	public void logEvent(String event, double value, Bundle params) {
		log(event, value, params);
	}

	public void logEvent(String event, double value) {
		log(event, value, null);
	}

	public void logEvent(String event, Bundle params) {
		log(event, null, params);
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		Bundle params = new Bundle();
		params.putString("fb_currency", currency.getCurrencyCode());
		log("fb_mobile_purchase", amount.doubleValue(), params);
	}

	private static void log(String event, Double value, Bundle params) {
		String line = event + (value != null ? " value=" + value : "") + (params != null ? " params=" + params : "");
		synchronized (EVENTS) {
			// Events stay in memory, whereas the Facebook SDK batches and uploads them.
			EVENTS.add(line);
		}
		System.out.println("[Facebook] logEvent " + line);
	}

	/** Test hook: the logged events, oldest first. */
	public static List<String> getLoggedEvents() {
		synchronized (EVENTS) {
			return new ArrayList<>(EVENTS);
		}
	}
}
