/** Stand-in for the Facebook SDK share dialog: keeps what was shared and answers the callback. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.util.Optional;

public class ShareDialog {
	private static ShareLinkContent lastShared;
	private static Optional<FacebookException> nextFailure; // empty = cancel
	private final Activity activity;
	private volatile FacebookCallback<Sharer.Result> callback;

	public ShareDialog(Activity activity) {
		this.activity = activity;
		System.out.println("[Facebook] new ShareDialog " + activity);
	}

	public static boolean canShow(Class<?> contentType) {
		// True only for link content, whether or not a Facebook dialog could open, whereas the SDK
		// checks the device.
		boolean ok = contentType == ShareLinkContent.class;
		System.out.println("[Facebook] ShareDialog.canShow " + contentType.getSimpleName() + " " + ok);
		return ok;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> cb) {
		callback = cb;
		System.out.println("[Facebook] ShareDialog.registerCallback");
	}

	/** Shows the dialog for the content. */
	public void show(ShareLinkContent content) {
		Optional<FacebookException> failure;
		synchronized (ShareDialog.class) {
			failure = nextFailure;
			nextFailure = null;
			if (failure == null) {
				lastShared = content;
			}
		}
		boolean fail = failure != null;
		FacebookException error = fail ? failure.orElse(null) : null;
		System.out.println("[Facebook] ShareDialog.show " + content + " from " + activity
				+ (fail ? (error == null ? " -> cancel" : " -> error " + error.getMessage()) : " -> shared"));
		FacebookCallback<Sharer.Result> cb = callback;
		if (cb == null) {
			return;
		}
		// The answer comes with no dialog shown, posted to the main thread, whereas Facebook's
		// dialog answers after the user acts.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (!fail) {
				cb.onSuccess(new Sharer.Result());
			} else if (error == null) {
				cb.onCancel();
			} else {
				cb.onError(error);
			}
		});
	}

	/** Test hook: the last content shared successfully, or null. */
	public static synchronized ShareLinkContent getLastShared() {
		return lastShared;
	}

	/** Test hook: the next share answers onError(error), or onCancel() when error is null. */
	public static synchronized void failNextShare(FacebookException error) {
		nextFailure = Optional.ofNullable(error);
	}
}
