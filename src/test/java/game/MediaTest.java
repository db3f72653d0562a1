/*
 * Checks MovieEngine and SoundEngine under Robolectric shadows. Calls come from a worker thread,
 * and the main looper is idled so that posted UI work and timers run. Results are read from the
 * game layout's children and from the shadows of VideoView, MediaPlayer and SoundPool. Pool
 * extends ShadowSoundPool so that stream calls are logged and every play gets a new stream id.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.tools.video.MovieEngine;
import com.tools.video.SoundEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.Pool.class)
public class MediaTest {
	/** Also logs stream calls; each play is a new stream. */
	@Implements(SoundPool.class)
	public static class Pool extends ShadowSoundPool {
		/**
		 * Set whenever a SoundPool registers its load listener, so a test can reach the pool the
		 * game created.
		 */
		static Pool last;
		final List<String> log = new ArrayList<>();
		/**
		 * _play pre-increments, so the first three plays get streams 101, 102 and 103.
		 */
		int streams = 100;

		@Implementation protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener l) { super.setOnLoadCompleteListener(l); last = this; }
		/**
		 * super._play still records the playback for wasPathPlayed and getPathPlaybacks; only the
		 * returned id is replaced.
		 */
		@Implementation protected int _play(int id, float l, float r, int p, int loop, float rate) { super._play(id, l, r, p, loop, rate); return ++streams; }
		@Implementation protected void stop(int s) { log.add("stop " + s); }
		@Implementation protected void pause(int s) { log.add("pause " + s); }
		@Implementation protected void resume(int s) { log.add("resume " + s); }
		@Implementation protected void setVolume(int s, float l, float r) { log.add("volume " + s + " " + l); }
		/**
		 * Returns whatever List.add returns, which for this list is always true.
		 */
		@Implementation protected boolean unload(int id) { return log.add("unload " + id); }
	}

	static String file(String n) throws Exception {
		// Creates an empty file in the app's files directory so the path exists; mode 0 is
		// MODE_PRIVATE.
		Game.activity.openFileOutput(n, 0).close();
		return Game.activity.getFileStreamPath(n).getPath();
	}

	/** Calls from a thread of its own, as the engine does. */
	static int on(Supplier<Integer> c) throws Exception {
		// get() blocks the test until the call has finished on a common-pool thread and rethrows
		// any failure.
		return CompletableFuture.supplyAsync(c).get();
	}

	static void on(Runnable r) throws Exception {
		CompletableFuture.runAsync(r).get();
	}

	static void idle(long ms) {
		// Runs main-looper tasks due within ms, advancing the clock; idle(0) runs only what is due
		// now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Returns the first direct child of the game layout of type t, or null; only one level is
	 * searched.
	 */
	static <T extends View> T view(Class<T> t) {
		ViewGroup g = Game.activity.getGameLayout();
		for (int i = 0; i < g.getChildCount(); i++) {
			if (t.isInstance(g.getChildAt(i))) {
				return t.cast(g.getChildAt(i));
			}
		}
		return null;
	}

	static VideoView play(String path, boolean showSkip) throws Exception {
		on(() -> MovieEngine.playMovie(path, showSkip));
		Game.until(() -> view(VideoView.class) != null);
		assertEquals(View.INVISIBLE, Game.activity.gameScene.getVisibility());
		assertFalse(MovieEngine.isMovieFinished());
		return view(VideoView.class);
	}

	static void ended() {
		assertNull(view(VideoView.class));
		assertEquals(View.VISIBLE, Game.activity.gameScene.getVisibility());
		assertTrue(MovieEngine.isMovieFinished());
	}

	static boolean touch(View v) {
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	static boolean shown(View v) {
		// A hidden skip button is recognised by being disabled or by having layout width 0, not by
		// its visibility.
		return v.isEnabled() && v.getLayoutParams().width != 0;
	}

	@Test
	public void movieShowsOverTheHiddenSceneAndItsSkipButtonStopsIt() throws Exception {
		Game.start();
		String movie = file("intro.mp4");
		VideoView video = play(movie, true);
		ImageButton skip = view(ImageButton.class);
		assertEquals(movie, shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertFalse(shown(skip));

		// A touch while the button is hidden shows it, and a touch while it is shown hides it.
		// While the choreographer runs, idle(0) alone hides it again; once paused, it stays shown
		// through 100 ms.
		assertTrue(touch(video));
		assertTrue(shown(skip));
		idle(0);
		assertFalse(shown(skip));
		ShadowChoreographer.setPaused(true);
		touch(video);
		idle(100);
		assertTrue(shown(skip));
		touch(video);
		assertFalse(shown(skip));

		// The touch shows the button, then the click removes it from its parent and ends the
		// movie.
		touch(video);
		skip.performClick();
		assertNull(skip.getParent());
		ended();
	}

	@Test
	public void movieEndsOnCompletionOrErrorAndAMissingOneAtOnce() throws Exception {
		Game.start();
		String movie = file("intro.mp4");
		// No skip button was asked for, so none exists. Firing the recorded completion listener
		// directly ends the movie.
		shadowOf(play(movie, false)).getOnCompletionListener().onCompletion(null);
		assertNull(view(ImageButton.class));
		ended();

		// VideoView's own part: an error left unhandled shows a dialog whose OK completes
		VideoView video = play(movie, false);
		// Copies the listeners recorded by the shadow into VideoView's own fields, so its real
		// error handling reaches the game's listeners.
		ReflectionHelpers.setField(video, "mOnErrorListener", shadowOf(video).getOnErrorListener());
		ReflectionHelpers.setField(video, "mOnCompletionListener", shadowOf(video).getOnCompletionListener());
		// Reports error what=1, extra=0; the dialog's positive button then leads to completion,
		// and idle(0) lets the ending run.
		ReflectionHelpers.<MediaPlayer.OnErrorListener>getField(video, "mErrorListener").onError(null, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ended();

		// A path that does not exist ends at once: after idle(0) no VideoView is left.
		on(() -> MovieEngine.playMovie(movie + ".gone", true));
		idle(0);
		ended();
	}

	@Test
	public void musicPlaysFromTheStartPausesResumesRewindsAndClampsItsVolume() throws Exception {
		Game.start();
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every MediaPlayer the game creates, which shows that preloading one path twice
		// makes only one player.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		// Every source reports a 60000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		String a = file("a.ogg"), b = file("b.ogg");
		// Set before any player exists: the getter then reads 0, and the player preloaded next has
		// left volume 1.
		on(() -> SoundEngine.setBackgroundMusicVolume(1.5f));
		assertEquals(0, SoundEngine.getBackgroundMusicVolume(), 0);
		on(() -> SoundEngine.preloadBackgroundMusic(a));
		on(() -> SoundEngine.preloadBackgroundMusic(a));
		assertEquals(1, players.size());
		MediaPlayer first = players.get(0);
		assertEquals(1, shadowOf(first).getLeftVolume(), 0);
		assertFalse(SoundEngine.isBackgroundMusicPlaying());

		// Looping follows the flag, and idle(5000) moves the player's position along with the
		// clock.
		on(() -> SoundEngine.playBackgroundMusic(a, true));
		assertTrue(first.isLooping());
		idle(5000);
		assertEquals(5000, first.getCurrentPosition());
		// Asking for the same track again restarts it from position 0.
		on(() -> SoundEngine.playBackgroundMusic(a, false));
		idle(0);
		assertEquals(0, first.getCurrentPosition());
		on(SoundEngine::pauseBackgroundMusic);
		assertFalse(SoundEngine.isBackgroundMusicPlaying());
		on(SoundEngine::resumeBackgroundMusic);
		assertTrue(SoundEngine.isBackgroundMusicPlaying());
		idle(5000);
		on(SoundEngine::rewindBackgroundMusic);
		idle(0);
		assertEquals(0, first.getCurrentPosition());
		assertTrue(SoundEngine.isBackgroundMusicPlaying());
		// After stop, pause and resume do not restart playback.
		on(SoundEngine::stopBackgroundMusic);
		on(SoundEngine::pauseBackgroundMusic);
		on(SoundEngine::resumeBackgroundMusic);
		assertFalse(SoundEngine.isBackgroundMusicPlaying());

		// -0.2 is clamped to 0 on the current player.
		on(() -> SoundEngine.setBackgroundMusicVolume(-0.2f));
		assertEquals(0, shadowOf(first).getLeftVolume(), 0);
		// Switching to b releases the old player, which its shadow shows as END.
		on(() -> SoundEngine.playBackgroundMusic(b, false));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(SoundEngine.isBackgroundMusicPlaying());
		// a track that cannot be opened plays nothing, also when asked again
		on(() -> SoundEngine.playBackgroundMusic("gone.ogg", false));
		on(() -> SoundEngine.playBackgroundMusic("gone.ogg", false));
		assertFalse(SoundEngine.isBackgroundMusicPlaying());
	}

	@Test
	public void effectsQueueLoopStopTakeTheVolumeUnloadAndHushWhileAway() throws Exception {
		Game.start();
		// The pool the game created while starting.
		Pool pool = Pool.last;
		String shot = file("shot.ogg"), boom = file("boom.ogg");
		// The first play of a path that is not yet loaded returns an id but plays nothing, and a
		// second request before the load returns -1. Once the load completes, the queued play runs
		// with loop 0, and the looped request returns the same id with loop -1.
		int id = on(() -> SoundEngine.playEffect(shot, false));
		assertEquals(-1, on(() -> SoundEngine.playEffect(shot, true)));
		assertFalse(pool.wasPathPlayed(shot));
		pool.notifyPathLoaded(shot, true);
		assertEquals(id, on(() -> SoundEngine.playEffect(shot, true)));
		assertEquals(0, pool.getPathPlaybacks(shot).get(0).loop);
		assertEquals(-1, pool.getPathPlaybacks(shot).get(1).loop);
		on(() -> SoundEngine.preloadEffect(boom));
		pool.notifyPathLoaded(boom, true);
		assertFalse(pool.wasPathPlayed(boom));
		int b = on(() -> SoundEngine.playEffect(boom, false));

		on(() -> SoundEngine.setEffectsVolume(1.4f));
		assertEquals(1, SoundEngine.getEffectsVolume(), 0);
		on(() -> SoundEngine.stopEffect(id));
		on(() -> SoundEngine.setEffectsVolume(-1));
		on(() -> SoundEngine.pauseEffect(b));
		on(() -> SoundEngine.resumeEffect(b));
		on(SoundEngine::stopAllEffects);
		// Streams 101 and 102 are the two shot plays and 103 is the boom play. 1.4 is clamped to
		// 1.0 on every live stream, and stopEffect(id) stops both shot streams. After that only
		// 103 takes the 0.0 volume, and only 103 is stopped by stopAllEffects.
		assertEquals(List.of("volume 101 1.0", "volume 102 1.0", "volume 103 1.0", "stop 101", "stop 102",
				"volume 103 0.0", "pause 103", "resume 103", "stop 103"), pool.log.subList(0, 9));
		// The returned values trace reloads: boom plays as 3, after unloadAllEffect it plays as 4,
		// unloadEffect(boom) unloads 4, and the next play gives 5.
		assertEquals(3, on(() -> SoundEngine.playEffect(boom, false)));
		on(SoundEngine::unloadAllEffect);
		assertEquals(4, on(() -> SoundEngine.playEffect(boom, false)));
		on(() -> SoundEngine.unloadEffect(boom));
		assertTrue(pool.log.contains("unload 4"));
		on(() -> SoundEngine.unloadEffect("never.ogg"));
		assertEquals(5, on(() -> SoundEngine.playEffect(boom, false)));

		// Once the activity has been paused and stopped, playEffect returns -1.
		Game.controller.pause().stop();
		assertEquals(-1, on(() -> SoundEngine.playEffect(shot, false)));
	}
}
