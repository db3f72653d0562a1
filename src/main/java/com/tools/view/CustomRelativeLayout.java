/*
 * A RelativeLayout that, while TextInput._isEditing is set, catches the back key before the input
 * method sees it and reports a completed press to a BackKeyListener. While editing and no movie is
 * playing, it also caps its measured height at the screen height. Layout and size changes are only
 * logged, and the superclass does the actual work. With no listener set, back keys pass through
 * normally.
 */
package com.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.tools.input.TextInput;
import com.tools.routine.DeviceInfo;
import com.tools.routine.LogTools;
import com.tools.video.MovieEngine;

public class CustomRelativeLayout extends RelativeLayout {
    /**
     * Callback for a completed back press during text editing; dispatchKeyEventPreIme calls it on
     * the tracked UP event.
     */
    public interface BackKeyListener {
        public void onBackPressed();
    }

    private BackKeyListener backKeyListener = null;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This applies only while TextInput._isEditing is set and a listener exists. A non-repeated DOWN
     * starts tracking. A matching, uncanceled UP calls the listener. Both are consumed; all other
     * events take normal dispatch.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (TextInput._isEditing && backKeyListener != null) {
            LogTools.logTrace("MyRelativeLayout",
                    "dispatchKeyEventPreIme: " + event);

            // Handle the back key while text input is active.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // With no dispatcher state the key is not intercepted and falls through to normal
                // dispatch.
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getRepeatCount() == 0) {
                        // Repeated DOWN events (repeat count above 0) match neither branch and go
                        // to normal dispatch.
                        state.startTracking(event, this);
                        // Consume this event so it is not handed on to the activity
                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP
                            && !event.isCanceled() && state.isTracking(event)) {
                        // Notify the listener and consume the event.
                        backKeyListener.onBackPressed();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public BackKeyListener getImeBackKeyListener() {
        return backKeyListener;
    }

    public void setImeBackKeyListener(BackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec with AT_MOST screen height, so the layout may take any
        // height up to the screen's, whatever the parent offered.
        if (TextInput._isEditing && !MovieEngine.playing) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    DeviceInfo.getScreenHeight(), MeasureSpec.AT_MOST);
            LogTools.logWarning(
                    "MyRelativeLayout",
                    "Trim size change through onMeasure, set heightMeasureSpec: "
                            + heightMeasureSpec);
        }
        // The width spec is always passed through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Logging only; the layout itself is left to the superclass.
        LogTools.logDebug(
                "MyRelativeLayout",
                String.format("onLayout: changed %s, l %d, t %d, r %d, b %d",
                        changed, l, t, r, b));
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogTools.logDebug("MyRelativeLayout",
                String.format("onSizeChanged: w %d, h %d, oldw %d, oldh %d", w,
                        h, oldw, oldh));
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
