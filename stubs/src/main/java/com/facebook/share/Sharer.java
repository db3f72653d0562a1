/** Stand-in for the Facebook SDK sharer: the share result type. */
package com.facebook.share;

public interface Sharer {
	final class Result {
	}
}
