/*
 * Bridges a single shared Android EditText to native code so a game can place, show, edit and hide
 * a text field. The constructor schedules configuration of the static editor, and show() blocks
 * until that has run, then reveals the editor, raises the soft keyboard, calls jniBeginEditing and
 * attaches the watchers. While _isEditing is set, every text change is queued to native code on
 * the game scene and the calling thread waits for the answer, and a rejected character restores
 * the previous text. Editing ends through the Done action, the layout check or hide(), and each
 * path detaches listeners and calls jniEndEditing and jniNotifyKeyboardHidden.
 */
package com.tools.input;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.DeviceInfo;
import com.tools.routine.LogTools;

import java.util.Timer;
import java.util.TimerTask;

public class TextInput implements TextWatcher, View.OnFocusChangeListener,
		View.OnKeyListener, TextView.OnEditorActionListener {

	/**
	 * Static state is shared by every instance: there is one EditText, and _isEditing tells all
	 * watchers whether changes should reach native code.
	 */
	public static InputMethodManager _inputManager = null;
	public static Timer _keyRepeatTimer = null;
	public static TimerTask _keyRepeatTask = null;
	public static EditText editText = null;
	public static boolean _isEditing = false;

	/**
	 * initialized is guarded by this instance's monitor, and show() waits on it until configure
	 * has run.
	 */
	private volatile boolean initialized = false;
	private String inputName = null;
	private boolean isTextView = false;
	private int mCursorPosition = 0;

	/**
	 * callbackCompleted and editorVisible double as completion flags for cross-thread handoffs;
	 * each is reset before a task is posted and set inside that task under the matching lock
	 * object.
	 */
	private volatile boolean callbackCompleted = false;
	private volatile boolean editorVisible = false;
	private volatile boolean editorEnded = false;
	private boolean repeatFlag = false;
	private boolean sizeModified = false;
	private boolean editable = true;

	private android.view.ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
	private boolean isEnding = false;
	private String currentText = "";
	private boolean ignoreChanges = false;
	private final Object lCharacter = new Object();
	private volatile boolean isAllow = true;
	private final Object lShow = new Object();
	private final Object lEnd = new Object();
	private final Object lPos = new Object();

	/**
	 * Must run before any instance is shown, since show(), hide() and onEditorAction use
	 * _inputManager.
	 */
	public static void initialize() {
		_inputManager = (InputMethodManager) AppActivity.instance
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		initJNI();
	}

	public TextInput(final String name, final String type,
			final String inputType, final String text, final int x,
			final int y, final int w, final int h, final boolean secure,
			final int flags, final int fontSize, final int color) {
		initialized = false;
		// If the shared editor is still visible from another input, configuration is deferred by
		// 1000 ms so the editor in use is not rewritten at once; otherwise it runs through
		// runOnUiThread.
		if (editText == null || editText.getVisibility() == View.INVISIBLE) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					synchronized (TextInput.this) {
						_isEditing = false;
						configure(name, type, inputType, text, x, y, w, h,
								secure, flags, fontSize, color);
						initialized = true;
						TextInput.this.notify();
					}
				}
			});
		} else {
			// The previous editor is still visible, so reconfigure later
			AppActivity.messageHandler.postDelayed(new Runnable() {
				public void run() {
					synchronized (TextInput.this) {
						_isEditing = false;
						configure(name, type, inputType, text, x, y, w, h,
								secure, flags, fontSize, color);
						initialized = true;
						TextInput.this.notify();
					}
				}
			}, 1000);
		}
	}

	private void configure(String name, String type, String inputType,
			String text, int x, int y, int w, int h, boolean secure,
			int flags, int fontSize, int color) {
		inputName = name;
		// The secure argument is stored in editable, which show() passes to setEnabled.
		editable = secure;
		if (type.equals("TextView")) {
			isTextView = true;
		}

		// A non-positive width defaults to the full screen in unscaled units: a 1080-pixel screen
		// with width scale 1.5 gives w=720, which scales back to newW=1080. A non-positive height
		// defaults to 80 units.
		if (w <= 0) {
			w = Math.round(DeviceInfo.getScreenWidth() / DeviceInfo.getWidthScale());
		}
		if (h <= 0) {
			h = 80;
		}

		int newW = (int) (w * DeviceInfo.getWidthScale());
		int newH = (int) (h * DeviceInfo.getHeightScale());
		x = (int) (x * DeviceInfo.getWidthScale());
		y = (int) (y * DeviceInfo.getHeightScale());

		RelativeLayout.LayoutParams inputLP = new RelativeLayout.LayoutParams(
				newW, newH);
		inputLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		inputLP.leftMargin = x;
		inputLP.topMargin = y;

		// The EditText is created once, hidden and added to the game layout; later instances only
		// move and resize it.
		if (editText == null) {
			editText = new EditText(AppActivity.instance);
			editText.setVisibility(View.INVISIBLE);
			editText.setPadding(0, 0, 0, 0);
			editText.setGravity(Gravity.TOP | Gravity.LEFT);
			AppActivity.instance.getGameLayout()
					.addView(editText, inputLP);
			editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		} else {
			editText.setLayoutParams(inputLP);
		}

		// 22sp is the base size, and setFontSize replaces it with a pixel size for any fontSize of
		// zero or more.
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f );
		editText.setBackgroundColor(Color.argb(0, 0, 0, 0));

		setFontSize(fontSize);
		
		// The editor stays disabled until show() enables it.
		editText.setEnabled(false);
		
		editText.setText(text);
		setInputType(inputType);
		// Forces full opacity, so 0x00FF0000 becomes 0xFFFF0000; any alpha in color is
		// overwritten.
		setTextColor(color | (0xff << 24));
	}

	private void setFontSize(int size) {
		if (size >= 0) {
			float fontSize = (size * DeviceInfo.getHeightScale());
			editText.setTextSize( TypedValue.COMPLEX_UNIT_PX, fontSize);
		}
	}

	private void setTextColor(int uColor) {
		editText.setTextColor(uColor);
	}

	private void setInputType(String pInputType) {
		// Unknown or empty names fall back to plain text.
		int oType = InputType.TYPE_CLASS_TEXT;
		if (pInputType != null && pInputType.length() >= 1) {
			// ASCIICapable and NamePhonePad keep plain text, and NumbersAndPunctuation shares
			// NumberPad's number class.
			if(pInputType.equals("ASCIICapable")) {
			} else if (pInputType.equals("NumbersAndPunctuation")) {
				oType = InputType.TYPE_CLASS_NUMBER;
			} else if (pInputType.equals("URL")) {
				oType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			} else if (pInputType.equals("NumberPad")) {
				oType = InputType.TYPE_CLASS_NUMBER;
			} else if (pInputType.equals("PhonePad")) {
				oType = InputType.TYPE_CLASS_PHONE;
			} else if (pInputType.equals("NamePhonePad")) {
			} else if (pInputType.equals("EmailAddress")) {
				oType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			} else if (pInputType.equals("Password")) {
				oType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			}
		}

		// Text views accept multiple lines
		if (isTextView) {
			oType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editText.setInputType(oType);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action during editing ends the session; returning false lets the editor
		// apply its default handling as well.
		if (_isEditing && actionId == EditorInfo.IME_ACTION_DONE) {
			_inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); 

			endEditing();
		}
		return false;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void onFocusChange(View v, boolean hasFocus) {
	}

	private void endEditing() {
		// isEnding guards against re-entry, since the layout listener can also call this. The
		// caller blocks until the queued native end and keyboard-hidden calls finish, and
		// listeners are detached under lEnd before waiting.
		if (_isEditing && !isEnding) {
			clearPending();
			isEnding = true;
			editorEnded = true;
			callbackCompleted = false;
			AppActivity.instance.gameScene.queueEvent(new Runnable() {
				public void run() {
					synchronized (lEnd) {
						TextInput.this.jniEndEditing();
						TextInput.this.jniNotifyKeyboardHidden();
						callbackCompleted = true;
						lEnd.notify();
					}
				}
			});
			synchronized (lEnd) {
				detachListeners();
				while (!callbackCompleted)
					try {
						lEnd.wait();
					} catch (InterruptedException e) {
						LogTools.logException("TextInput", e);
					}
			}
			isEnding = false;
		}
	}

	private void attachListeners() {
		editText.setOnFocusChangeListener(this);
		editText.setOnKeyListener(this);
		editText.setOnEditorActionListener(this);

		editText.addTextChangedListener(this);
		// The layout listener is added once per session; detachListeners nulls it, so the next
		// session gets a fresh listener with retries at zero.
		if (layoutListener == null) {
			layoutListener = createLayoutListener();
			editText.getViewTreeObserver().addOnGlobalLayoutListener(
					layoutListener);
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener createLayoutListener() {
		return new ViewTreeObserver.OnGlobalLayoutListener() {
			private int retries = 0;


			public void onGlobalLayout() {
				Rect r = new Rect();
				View contentView = AppActivity.instance.getWindow()
						.getDecorView();
				contentView.getWindowVisibleDisplayFrame(r);
				// Stops when the visible frame reaches the full display height, when there is no
				// editor, or after 10 adjustments. Only after 10 adjustments does a frame whose
				// bottom equals the screen height end editing.
				if ((contentView.getContext().getResources().getDisplayMetrics()).heightPixels == r.bottom
						|| editText == null || retries >= 10) {
					if (retries >= 10) {
						if (r.bottom == DeviceInfo.getScreenHeight()) {
							endEditing();
						}
					}
					return;
				}
				// Reapplying the same params requests another layout pass, and each pass counts as
				// one retry.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText
						.getLayoutParams();
				editText.setLayoutParams(params);
				retries++;
			}
		};
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Snapshots the text before the change so notifyTextChanged can restore it if native code
		// rejects the character.
		if (_isEditing && !ignoreChanges) {
			currentText = s.toString();
		}
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (_isEditing && !ignoreChanges) {
			mCursorPosition = start;
			// A deletion (count 0) is sent as a backspace; otherwise everything from start to the
			// end is sent. For example, typing x at index 1 of "ab" gives start=1 and count=1, and
			// sends "xb".
			String replacement = (count == 0) ? "\b"
					: s.toString().substring(start);
			notifyCharacterChange(replacement, start, count);
		}
	}

	public void afterTextChanged(Editable s) {
		if (_isEditing && !ignoreChanges) {
			notifyTextChanged(s);
		}
	}

	private void clearPending() {
	}

	private void notifyCharacterChange(final String text, final int start,
			final int len) {
		// isAllow is reset to true and then set by native code. The watcher thread blocks until
		// jniChangeCharacter returns, so afterTextChanged sees its answer.
		isAllow = true;
		callbackCompleted = false;
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			public void run() {
				synchronized (lCharacter) {
					isAllow = TextInput.this.jniChangeCharacter(text, start,
							len);
					callbackCompleted = true;
					lCharacter.notify();
				}
			}
		});
		synchronized (lCharacter) {
			while (!callbackCompleted)
				try {
					lCharacter.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
	}

	private void notifyTextChanged(Editable s) {
		// On rejection, ignoreChanges mutes the watcher callbacks fired by clear and append, so
		// the restore neither reaches native code nor loops.
		if (!isAllow) {
			ignoreChanges = true;
			s.clear();
			s.append(currentText);
			ignoreChanges = false;
		} else {
			// Accepted changes are reported through jniDidChange, again waiting for completion.
			callbackCompleted = false;
			AppActivity.instance.gameScene.queueEvent(new Runnable() {
				public void run() {
					synchronized (lCharacter) {
						TextInput.this.jniDidChange();
						callbackCompleted = true;
						lCharacter.notify();
					}
				}
			});
			synchronized (lCharacter) {
				while (!callbackCompleted)
					try {
						lCharacter.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
	}

	public String getInputName() {
		return inputName;
	}

	public void show() {
		synchronized (this) {
			// Blocks until the constructor's configure task has run, so show() may wait about a
			// second when that task was deferred.
			while (!initialized) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		editorEnded = false;
		editorVisible = false;
		AppActivity.messageHandler.post(new Runnable() {
			public void run() {
				synchronized (lShow) {
					editText.setEnabled(editable);
					editText.requestFocus();
					editText.setVisibility(View.VISIBLE);
					 editText.setSelection(editText.getText().toString().length());
					editorVisible = true;
					lShow.notify();
				}
			}
		});
		synchronized (lShow) {
			while (!editorVisible)
				try {
					lShow.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		_isEditing = true;
		
		_inputManager.showSoftInput(editText, 0);

		jniBeginEditing();

		// Listeners are attached last, after jniBeginEditing, so native code learns that editing
		// began before any change callback can fire.
		attachListeners();
	}

	public void hide() {
		clearPending();
		// editorVisible serves here only as the done flag for the posted task. The native end
		// calls run on the calling thread after the keyboard hide has been requested.
		editorEnded = true;
		editorVisible = false;
		AppActivity.messageHandler.post(new Runnable() {
			public void run() {
				synchronized (lEnd) {
					detachListeners();
					_inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					editorVisible = true;
					lEnd.notify();
				}
			}
		});
		synchronized (lEnd) {
			while (!editorVisible) {
				try {
					lEnd.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			jniEndEditing();
			jniNotifyKeyboardHidden();
			return;
		}
	}

	public void setSize(final int w, final int h) {
		if (editText != null) {
		    // Sizes are scaled as in configure, but unlike setPos this does not wait for the UI
		    // thread.
		    final int newH  = (int) (h * DeviceInfo.getHeightScale());
            final int newW  = (int) (w * DeviceInfo.getWidthScale());
            
            LogTools.logTrace("TextInput", String.format("setSize, w %d, h %d, newW %d, newH %d", w, h, newW, newH));
			AppActivity.instance
					.runOnUiThread(new Runnable() {
								public void run() {
									sizeModified = true;

									RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
									params.width = newW;
									params.height = newH;

									editText.setLayoutParams(params);
								}
							});
		}
	}

	public void setPos(final int x, final int y) {
		final int newX = (int) (x * DeviceInfo.getWidthScale());
		final int newY = (int) (y * DeviceInfo.getHeightScale());
		// Blocks until the new margins are applied, reusing editorVisible as the done flag.
		editorVisible = false;
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (lPos) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
					params.leftMargin = newX;
					params.topMargin = newY;
					editText.setLayoutParams(params);
					editorVisible = true;
					lPos.notify();
				}
			}
		});
		synchronized (lPos) {
			while (!editorVisible){
				try {
					lPos.wait();
				} catch (InterruptedException e) {
					LogTools.logException("TextInput", e);
				}
			}
			return;
		}
	}

	public String getText() {
		return editText.getText().toString();
	}

	/**
	 * The change is posted through runOnUiThread, so a getText() right after may not see it yet.
	 * While listeners are attached and _isEditing is set, the change reaches native code through
	 * the watcher.
	 */
	public void addText(final String text) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				editText.setText(editText.getText().toString() + text);
			}
		});
	}

	public void setText(final String text) {
		AppActivity.instance.runOnUiThread(new Runnable() {
			public void run() {
				editText.setText(text);
			}
		});
	}

	public void setCursorPosition(final int index) {
		if (editText != null) {
			AppActivity.instance.runOnUiThread(new Runnable() {
				public void run() {
					editText.setSelection(index);
				}
			});
		}
	}

	public int getCursorPosition() {
		return editText.getSelectionStart();
	}

	/**
	 * Returns the start index of the last change seen by onTextChanged, not the live selection
	 * that getCursorPosition reads.
	 */
	public int getMCursorPosition() {
		LogTools.logWarning("TextInput",
				"getMCursorPosition: " + mCursorPosition);
		return mCursorPosition;
	}

	public void setMCursorPosition(int index) {
		mCursorPosition = index;
	}

	public void release() {

	}

	private void detachListeners() {
		// Clearing _isEditing first turns any watcher callbacks into no-ops while the editor is
		// cleared, disabled and hidden.
		_isEditing = false;
		editText.clearFocus();
		editText.setEnabled(false);
		editText.setOnFocusChangeListener(null);
		editText.setOnKeyListener(null);
		editText.setOnEditorActionListener(null);

		editText.removeTextChangedListener(this);

		if (layoutListener != null) {
			editText.getViewTreeObserver()
					.removeOnGlobalLayoutListener(layoutListener);
			layoutListener = null;
		}

		editText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Queues the native release on the game scene, stops any key-repeat timer and removes the
	 * shared editor. initialize() must run again before another input is shown, because
	 * _inputManager is nulled.
	 */
	public static void destroyEditor() {
		AppActivity.instance.gameScene.queueEvent(new Runnable() {
			public void run() {
				releaseJNI();
			}
		});
		if (_keyRepeatTask != null) {
			_keyRepeatTask.cancel();
			_keyRepeatTask = null;
		}
		if (_keyRepeatTimer != null) {
			_keyRepeatTimer.cancel();
			_keyRepeatTimer.purge();
			_keyRepeatTimer = null;
		}
		if (editText != null) {
			AppActivity.instance.getGameLayout().removeView(
					editText);
			editText = null;
		}
		_inputManager = null;
	}

	/**
	 * The native methods are called through the game scene's queueEvent, except in show() and
	 * hide(), which call jniBeginEditing, jniEndEditing and jniNotifyKeyboardHidden on the calling
	 * thread.
	 */
	private static native void initJNI();

	private static native void releaseJNI();

	public native void jniDidChange();

	public native void jniEndEditing();

	public native void jniBeginEditing();

	public native void jniNotifyKeyboardHidden();

	public native boolean jniChangeCharacter(String content, int start, int len);
}
