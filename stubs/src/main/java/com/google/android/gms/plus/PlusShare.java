/** Stand-in for Google Play services' share intent builder: builds a plain ACTION_SEND intent. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
	public static class Builder {
		private final Activity activity;
		private String type;
		private CharSequence text;
		private Uri url;

		public Builder(Activity activity) {
			this.activity = activity;
			log("share builder for " + activity);
		}

		public Builder setType(String mimeType) {
			type = mimeType;
			log("share type " + mimeType);
			return this;
		}

		public Builder setText(CharSequence body) {
			text = body;
			log("share text " + body);
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			url = contentUrl;
			log("share url " + contentUrl);
			return this;
		}

		/** The URL goes in the extra "com.google.android.gms.share.CONTENT_URL". */
		public Intent getIntent() {
			log("share intent from " + activity.getPackageName());
			// A plain ACTION_SEND with no target package, so any sharing app may answer, whereas
			// Google's builder targets the Google+ app.
			return new Intent(Intent.ACTION_SEND)
					.setType(type)
					.putExtra(Intent.EXTRA_TEXT, text)
					.putExtra("com.google.android.gms.share.CONTENT_URL", url);
		}
	}

	private static void log(String line) {
		System.out.println("[PlayServices] " + line);
	}
}
