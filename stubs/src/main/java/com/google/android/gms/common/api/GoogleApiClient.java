/** Stand-in for Google Play services' API client: connects locally and answers the registered callbacks. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private static ConnectionResult nextFailure;
	private final Builder setup;
	private boolean connected;
	private boolean connecting;

	private GoogleApiClient(Builder b) {
		setup = b;
	}

	public void connect() {
		ConnectionResult failure;
		synchronized (this) {
			if (connected || connecting) {
				log("connect: already " + (connected ? "connected" : "connecting"));
				return;
			}
			connecting = true;
			synchronized (GoogleApiClient.class) {
				failure = nextFailure;
				nextFailure = null;
			}
		}
		log("connect " + setup.apis);
		// Connects without contacting Play services and answers on the main thread, unless
		// failNextConnect set a result.
		new Handler(Looper.getMainLooper()).post(() -> {
			synchronized (this) {
				if (!connecting) {
					return; // disconnected meanwhile
				}
				connecting = false;
				connected = failure == null;
			}
			if (failure == null) {
				setup.callbacks.forEach(c -> c.onConnected(null));
			} else {
				setup.failedListeners.forEach(l -> l.onConnectionFailed(failure));
			}
		});
	}

	public synchronized void disconnect() {
		connected = false;
		connecting = false;
		log("disconnect");
	}

	public synchronized boolean isConnected() {
		log("isConnected " + connected);
		return connected;
	}

	public synchronized boolean isConnecting() {
		log("isConnecting " + connecting);
		return connecting;
	}

	/** Used by the games stand-in: throws like a real client when not connected, without printing. */
	public synchronized void checkConnected() {
		if (!connected) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	/** Test hook: the next connect() fails with this result instead of connecting. */
	public static synchronized void failNextConnect(ConnectionResult result) {
		nextFailure = result;
	}

	public static class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
		private final Map<Object, Object> apis = new LinkedHashMap<>();

		public Builder(Context context) {
			log("GoogleApiClient.Builder " + context);
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks c) {
			callbacks.add(c);
			log("addConnectionCallbacks");
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) {
			failedListeners.add(l);
			log("addOnConnectionFailedListener");
			return this;
		}

		/**
		 * Takes any objects, whereas Google's builder takes a typed Api and its options.
		 */
		public Builder addApi(Object api, Object options) {
			apis.put(api, options);
			log("addApi " + api + " " + options);
			return this;
		}

		public GoogleApiClient build() {
			log("GoogleApiClient.build");
			return new GoogleApiClient(this);
		}
	}

	private static void log(String line) {
		System.out.println("[PlayServices] " + line);
	}
}
