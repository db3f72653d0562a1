/** Stand-in for the Facebook SDK link share content: a URL and a quote. */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	private final Uri contentUrl;
	private final String quote;

	private ShareLinkContent(Builder b) {
		contentUrl = b.contentUrl;
		quote = b.quote;
	}

	@Override
	public String toString() {
		return "ShareLinkContent{" + contentUrl + ", \"" + quote + "\"}";
	}

	/**
	 * Setters and build print to standard output here, unlike the Facebook SDK's builder.
	 */
	public static final class Builder {
		private Uri contentUrl;
		private String quote;

		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			System.out.println("[Facebook] ShareLinkContent url " + url);
			return this;
		}

		public Builder setQuote(String text) {
			quote = text;
			System.out.println("[Facebook] ShareLinkContent quote " + text);
			return this;
		}

		public ShareLinkContent build() {
			System.out.println("[Facebook] ShareLinkContent.build");
			return new ShareLinkContent(this);
		}
	}
}
