/** Stand-in for the Facebook SDK callback manager: the local login and share answer directly, so no result is pending. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			System.out.println("[Facebook] CallbackManager.create");
			return (requestCode, resultCode, data) -> {
				System.out.println("[Facebook] onActivityResult " + requestCode + " " + resultCode + ": nothing pending");
				// Always false, whereas Facebook's manager returns true for its own requests.
				return false;
			};
		}
	}
}
