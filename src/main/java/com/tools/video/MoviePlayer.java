/*
 * Shows a movie in a VideoView added over AppActivity's game layout, hiding gameScene while it
 * plays and showing it again on completion or stop. An optional skip button starts at zero size. A
 * touch on the video shows the button and starts a fade-out, and the end of the fade shrinks it
 * again; a click on it stops playback. removeVideo removes the view and the button and sets
 * videoView to null, which is what isStopped reports.
 */
package com.tools.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zaltalin.stormofwar.AppActivity;
import com.zaltalin.stormofwar.R;
import com.tools.routine.DeviceInfo;
import com.tools.routine.LogTools;

public class MoviePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
									View.OnClickListener, View.OnTouchListener, Animation.AnimationListener {
	
	private VideoView videoView = null;	
	private ImageButton skipButton = null;
	private Context context = null;
	
	private boolean showSkip = false;
	private Animation fadeOut = null;
	private RelativeLayout.LayoutParams videoParams = null;
	private RelativeLayout.LayoutParams skipParams = null;
	private boolean fadeRunning = false;
	
	public MoviePlayer(Context context) {
		
		this.context = context;
		
		// The video takes the screen size from DeviceInfo and is centred in its parent.
		videoParams = new RelativeLayout.LayoutParams(DeviceInfo.getScreenWidth(),
				DeviceInfo.getScreenHeight());
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// Starts at 0x0, so the button is hidden until a touch enlarges it. It sits bottom-right
		// with a right margin of one fourteenth of the screen width: a 1280 px wide screen gives
		// 91.
		skipParams = new RelativeLayout.LayoutParams(0, 0);
		skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipParams.rightMargin = DeviceInfo.getScreenWidth() / 14;
		skipParams.bottomMargin = 15;
		
		fadeOut = AnimationUtils.loadAnimation(this.context, R.anim.skip_fadeout_anim);
		// setFillAfter keeps the faded end state. The listener is this object, so onAnimationStart
		// and onAnimationEnd keep fadeRunning up to date.
		fadeOut.setFillAfter(true);		
		fadeOut.setAnimationListener(this);				
		
		skipButton = new ImageButton(this.context);
		skipButton.setImageResource(R.drawable.skip);
		skipButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		skipButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.movie_skip_btn_shape));
		skipButton.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int mAction = event.getActionMasked();
		// Both getAction and getActionMasked are checked, so the first press and any extra pointer
		// press count. The event is consumed only when this movie has a skip button.
		if (showSkip && (action == MotionEvent.ACTION_DOWN || mAction == MotionEvent.ACTION_DOWN || mAction == MotionEvent.ACTION_POINTER_DOWN)) {
			// toggle skip button
			if (fadeRunning) {
				skipButton.clearAnimation();
				setSkipVisible(false);
			} else {
				setSkipVisible(true);
				skipButton.startAnimation(fadeOut);
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public void onClick(View v) {
		// Shrinks the button before stop removes the video and the button from the layout.
		skipButton.clearAnimation();
		setSkipVisible(false);
		stop();
	}

	@Override
	public void onAnimationStart(Animation animation) {
		fadeRunning = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fadeRunning = false;
		setSkipVisible(false);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	public void play(String path, boolean showSkip) {
		// The old video is removed while showSkip still holds its old value, so its button is
		// removed only if it was added.
		removeVideo();
		
		this.showSkip = showSkip;
		
		addVideo();
		
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
		// gameScene is hidden after playback starts; onCompletion and stop make it visible again.
		AppActivity.instance.gameScene.setVisibility(View.INVISIBLE);
	}
	
	private void removeVideo() {
		if (null != videoView) {
			// The button was added only when showSkip was true, so removal follows the same flag.
			if (showSkip) {
				AppActivity.instance.getGameLayout().removeView(skipButton);
			}
			
			videoView.stopPlayback(); 
			AppActivity.instance.getGameLayout().removeView(videoView);
			videoView = null;

			System.gc();
		}
	}
	
	private void addVideo() {
		videoView = new VideoView(context);
		
		// Listen for touch events.
		videoView.setOnTouchListener(this);		
		
		// Error and completion callbacks both come back to this object.
		videoView.setOnErrorListener(this);
		
		videoView.setOnCompletionListener(this);
		
		AppActivity.instance.getGameLayout().addView(videoView, videoParams);
		
		if (showSkip) {
			AppActivity.instance.getGameLayout().addView(skipButton, skipParams);
		}
	}
	
	private void setSkipVisible(boolean visible) {
		// The button is shown and hidden by resizing: WRAP_CONTENT shows it, 0x0 hides it, and
		// setEnabled keeps a hidden button from taking clicks. The button must already be in the
		// layout, because its params come from addView.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)skipButton.getLayoutParams();
		
		if (visible) {
			params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		} else {
			params.width = 0;
			params.height = 0;
		}
		
		skipButton.setLayoutParams(params);
		skipButton.setEnabled(visible);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		AppActivity.instance.gameScene.setVisibility(View.VISIBLE);
		// Shows the game view again before the finished video is removed.
		removeVideo();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		switch (what) {
        case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        	LogTools.logInfo("MoviePlayer", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        	LogTools.logInfo("MoviePlayer", "MEDIA_ERROR_SERVER_DIED");
            break;
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        	LogTools.logInfo("MoviePlayer", "MEDIA_ERROR_UNKNOWN");
            break;
        }
		
		// Only the three listed codes are logged. Returning false leaves further handling to
		// VideoView.
		return false;
	}
	
	public boolean isStopped() {		
		// A movie counts as stopped once removeVideo has set the view to null, whether by
		// completion, skip, stop or release.
		return (null == videoView);
	}
	
	public void pause() {
		if (null != videoView) {
			videoView.pause();
		}
	}
	
	public void resume() {
		if (null != videoView) {
			videoView.start();
		}
	}
	
	public void stop() {
		// Does nothing when no video is shown, so gameScene visibility is left alone.
		if (null != videoView) {
			videoView.stopPlayback();
			AppActivity.instance.gameScene.setVisibility(View.VISIBLE);
			removeVideo();
		}
	}
	
	public void release() {
		removeVideo();
		// The player cannot play again after release, because addVideo needs context.
		context = null;
	}
}
