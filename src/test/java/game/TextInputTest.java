/*
 * Robolectric tests of TextInput, which places one shared EditText, the static editText, in the
 * game layout and reports editing to the engine through jni calls that standin.Engine records.
 * Engine-side calls such as the constructor, show, hide and setText go through engine: it runs
 * them on another thread, waits, then drains the main looper so that anything they posted has run
 * before the asserts. Typing is simulated by editing editText's Editable on the test thread, and
 * the changes come back as jniChangeCharacter and jniDidChange.
 */
package game;

import static com.tools.input.TextInput.editText;
import static com.tools.routine.DeviceInfo.getHeightScale;
import static com.tools.routine.DeviceInfo.getWidthScale;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout.LayoutParams;

import com.tools.input.TextInput;
import com.tools.routine.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
	/**
	 * Catches whatever the job throws so it reaches the test as an AssertionError instead of
	 * ending the worker thread. It waits through Game.until rather than join, then idles the main
	 * looper.
	 */
	private static void engine(Runnable job) throws Exception {
		Throwable[] error = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Throwable e) {
				error[0] = e;
			}
		});
		t.start();
		Game.until(() -> !t.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	/**
	 * Runs the constructor on an engine thread; font size 30 and colour 0x336699 come back as a
	 * scaled text size and the colour with full alpha, 0xFF336699.
	 */
	private static TextInput create(String type, String inputType, String text, int x, int y, int w, int h) throws Exception {
		TextInput[] in = new TextInput[1];
		engine(() -> in[0] = new TextInput("chat", type, inputType, text, x, y, w, h, true, 0, 30, 0x336699));
		return in[0];
	}

	/**
	 * Starting state for most tests: a NumberPad field holding 12 at 100, 200, sized 300 by 40,
	 * created and shown.
	 */
	private static TextInput shown() throws Exception {
		Game.play();
		TextInput in = create("TextField", "NumberPad", "12", 100, 200, 300, 40);
		engine(in::show);
		return in;
	}

	private static boolean keyboard() {
		return shadowOf((InputMethodManager) Game.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	/**
	 * Editing ended exactly that many times: both end calls are counted, the field is invisible
	 * and disabled, _isEditing is false and the soft keyboard is hidden.
	 */
	private static void assertEnded(int times) {
		assertEquals(times, Engine.count("jniEndEditing"));
		assertEquals(times, Engine.count("jniNotifyKeyboardHidden"));
		assertEquals(View.INVISIBLE, editText.getVisibility());
		assertFalse(editText.isEnabled() || TextInput._isEditing || keyboard());
	}

	@Test
	public void creationLaysOutTheSharedFieldScaledToTheScreen() throws Exception {
		Game.play();
		create("TextField", "NumberPad", "12", 100, 200, 300, 40);
		LayoutParams lp = (LayoutParams) editText.getLayoutParams();
		assertSame(Game.activity.getGameLayout(), editText.getParent());
		// Position and size are game coordinates times the screen scales, cut to int; with a width
		// scale of 1.5, for example, x 100 gives leftMargin 150.
		assertEquals(Arrays.asList((int) (100 * getWidthScale()), (int) (200 * getHeightScale()), (int) (300 * getWidthScale()), (int) (40 * getHeightScale())),
				Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
		assertEquals(30 * getHeightScale(), editText.getTextSize(), 0.01);
		assertEquals(0xFF336699, editText.getCurrentTextColor());
		assertEquals(0x2, editText.getInputType());
		assertEquals("12", editText.getText().toString());
		// Creating does not show the field: it stays disabled and not visible until show.
		assertFalse(editText.isEnabled() || editText.getVisibility() == View.VISIBLE);

		View first = editText;
		// A second create reuses the same view. A width of 0 becomes the full screen width, and a
		// height of 0 becomes 80 times the height scale.
		create("TextView", "Password", "", 0, 0, 0, 0);
		lp = (LayoutParams) editText.getLayoutParams();
		assertSame(first, editText);
		assertEquals(DeviceInfo.getScreenWidth(), lp.width);
		assertEquals((int) (80 * getHeightScale()), lp.height);
		assertEquals(0x20081, editText.getInputType());
	}

	@Test
	public void showEnablesFocusesAndOpensTheKeyboard() throws Exception {
		shown();
		assertEquals(View.VISIBLE, editText.getVisibility());
		assertTrue(editText.isEnabled() && editText.isFocused() && keyboard() && TextInput._isEditing);
		// The cursor goes after the existing text, which is position 2 for 12.
		assertEquals(2, editText.getSelectionStart());
		assertEquals(1, Engine.count("jniBeginEditing"));
	}

	@Test
	public void typingReportsEachChangeOnTheGlThread() throws Exception {
		shown();
		// Inserting 5 at index 1 of 12 is reported as the text from the insertion point (52),
		// start 1 and length 1. Deleting the first character is reported as a backspace with 0, 0.
		editText.getText().insert(1, "5");
		assertTrue(Engine.await("jniChangeCharacter(52, 1, 1)").startsWith("GLThread"));
		assertEquals(1, Engine.count("jniDidChange"));
		assertEquals("152", editText.getText().toString());
		editText.getText().delete(0, 1);
		assertEquals(1, Engine.count("jniChangeCharacter(\b, 0, 0)"));
		assertEquals(2, Engine.count("jniDidChange"));
		assertEquals("52", editText.getText().toString());
	}

	@Test
	public void aRefusedChangePutsTheTextBack() throws Exception {
		shown();
		// With refuseChanges set, the change is still reported, but no jniDidChange follows and
		// the field goes back to 12.
		Engine.refuseChanges = true;
		editText.getText().insert(2, "5");
		assertEquals(1, Engine.count("jniChangeCharacter(5, 2, 1)"));
		assertEquals(0, Engine.count("jniDidChange"));
		assertEquals("12", editText.getText().toString());
	}

	@Test
	public void doneAndHideEndEditingOnce() throws Exception {
		TextInput in = shown();
		// Done on the keyboard ends editing; two frames let the end calls reach the engine.
		editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Game.frames(2);
		assertEnded(1);

		// Showing again and then hiding ends editing once more, so each end is reported exactly
		// once.
		engine(in::show);
		engine(in::hide);
		assertEnded(2);
	}

	@Test
	public void theEngineSetsAndReadsTextCursorPositionAndSize() throws Exception {
		TextInput in = shown();
		assertEquals("12", in.getText());
		engine(() -> in.setText("hello"));
		engine(() -> in.addText("!"));
		// A user insert at index 6, the end, appends to the text the engine set.
		editText.getText().insert(6, "5");
		engine(() -> in.setCursorPosition(3));
		engine(() -> in.setPos(10, 20));
		engine(() -> in.setSize(50, 60));
		assertEquals("hello!5", in.getText());
		assertEquals(3, in.getCursorPosition());
		LayoutParams lp = (LayoutParams) editText.getLayoutParams();
		assertEquals(Arrays.asList((int) (10 * getWidthScale()), (int) (20 * getHeightScale()), (int) (50 * getWidthScale()), (int) (60 * getHeightScale())),
				Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
	}

	@Test
	public void aSecondEditorWhileOneIsVisibleSetsUpASecondLater() throws Exception {
		shown();
		TextInput second = create("TextField", "URL", "b", 0, 0, 10, 10);
		assertEquals("12", editText.getText().toString());
		// While the first field is visible, the second field's text and input type arrive only
		// after a delay; one second of looper time applies them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("b", editText.getText().toString());
		assertEquals(0x11, editText.getInputType());
		engine(second::show);
		assertEquals(2, Engine.count("jniBeginEditing"));
	}

	@Test
	public void destroyEditorRemovesTheFieldAndReleasesTheNativeSide() throws Exception {
		shown();
		View field = editText;
		// Called from the test thread, yet the native release must still happen on the GL thread,
		// and the shared field is cleared and detached from its parent.
		TextInput.destroyEditor();
		assertTrue(Engine.await("TextInput.releaseJNI").startsWith("GLThread"));
		assertNull(editText);
		assertNull(field.getParent());
	}
}
