/*
 * Runs the game once with no assertions and prints the result for a person to read. After
 * Game.play it runs thirty frames, sends one back press and runs thirty more. It then dumps the
 * engine's recorded calls, the view tree under the window's decor view with sizes and hidden
 * marks, and the latest dialog with whether it is showing.
 */
package game;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Engine;

/**
 * Starts the game in its host (README: the start command). It does only the host's part: it
 * launches AppActivity, lets the game data unpack, taps Allow on the storage question, gives the
 * game view its surface, lets frames run, presses back once, then prints the engine's log and what
 * is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void start() throws Exception {
		Game.play();
		Game.frames(30);
		// Both a down and an up event are dispatched so the key arrives as a complete press.
		Game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Game.frames(30);

		System.out.println("\n==== What the engine got ====");
		String last = null;
		int repeats = 0;
		// Collapses runs of equal calls: an equal call only bumps repeats, and a new call first
		// prints the run before it. For A, A, B the second A sets repeats to 2, and B prints "A
		// x2"; the print after the loop flushes B. last starts as null, which print skips.
		for (String call : Engine.calls()) {
			if (call.equals(last)) {
				repeats++;
				continue;
			}
			print(last, repeats);
			last = call;
			repeats = 1;
		}
		print(last, repeats);
		System.out.println("\n==== On screen ====");
		show(Game.activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("last dialog: " + (dialog == null ? "none" : dialog + (dialog.isShowing() ? " (showing)" : " (closed)")));
	}

	private static void print(String call, int repeats) {
		if (call != null) {
			System.out.println(repeats > 1 ? call + " x" + repeats : call);
		}
	}

	/**
	 * Walks depth-first with two more spaces per level; "(hidden)" covers both INVISIBLE and GONE.
	 */
	private static void show(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
