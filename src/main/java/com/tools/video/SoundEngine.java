/*
 * Audio facade for native code. It holds one MusicPlayer for background music and one SoundPlayer
 * for effects, both created in init and set to null in release. Every method delegates to them, so
 * init must run first and no call may follow release. pauseAll and resumeAll wrap pausing in a
 * mute: they save both volumes and restore them later.
 */
package com.tools.video;

import com.zaltalin.stormofwar.AppActivity;

public class SoundEngine 
{
    private static MusicPlayer musicPlayer = null;
    private static SoundPlayer effectPlayer = null;

    /**
     * -1 means nothing is saved; pauseAll fills these values, and resumeAll restores them and sets
     * them back to -1.
     */
    private static float savedMusicVolume = -1f;
    private static float savedEffectsVolume = -1f;

    public static void init() 
    {
        musicPlayer = new MusicPlayer(AppActivity.instance);
        effectPlayer = new SoundPlayer(AppActivity.instance);

        initJNI();
    }

    public static void preloadBackgroundMusic(String path) 
    {
    	musicPlayer.load(path);
    }

    public static void playBackgroundMusic(String path, boolean repeat) 
    {
    	musicPlayer.play(path, repeat);
    }

    public static void stopBackgroundMusic() 
    {
    	musicPlayer.stop();
    }

    public static void pauseBackgroundMusic() 
    {
        musicPlayer.pause();
    }

    public static void resumeBackgroundMusic() 
    {
        musicPlayer.resume();
    }

    public static void rewindBackgroundMusic() 
    {
        musicPlayer.rewind();
    }

    public static boolean isBackgroundMusicPlaying() 
    {
        return musicPlayer.isPlaying();
    }

    public static float getBackgroundMusicVolume() 
    {
        return musicPlayer.getVolume();
    }

    public static void setBackgroundMusicVolume(float volume) 
    {
    	musicPlayer.setVolume(volume);
    }

    public static int playEffect(String path, boolean repeat) 
    {
		// While AppActivity.instance.stopNotified is true, no effect starts and -1 is returned in
		// place of an id.
		return AppActivity.instance.stopNotified ? -1 : effectPlayer.playSound(path, repeat);
    }

    public static void stopEffect(int audioId) 
    {
    	effectPlayer.stopSound(audioId);
    }

    public static void stopEffect(String path) 
    {

    }

    public static void pauseEffect(int audioId) 
    {
    	effectPlayer.pauseSound(audioId);
    }

    public static void resumeEffect(int audioId) 
    {
    	effectPlayer.resumeSound(audioId);
    }

    public static float getEffectsVolume() 
    {
        return effectPlayer.getVolume();
    }

    public static void setEffectsVolume(float volume) 
    {
    	effectPlayer.setVolume(volume);
    }

    public static void preloadEffect(String path) 
    {
    	// Preloads by asking SoundPlayer for the id of the path; the returned id is not used.
    	effectPlayer.getSoundId(path);
    }

    public static void unloadEffect(String path) 
    {
    	effectPlayer.unloadSound(path);
    }
    
    /**
     * Same as stopAllEffects, which also unloads every sound.
     */
    public static void unloadAllEffect()
    {
    	effectPlayer.stopAll();
    }

    public static void stopAllEffects() 
    {
        effectPlayer.stopAll();
    }

    public static void pauseAllEffects() 
    {
    	effectPlayer.pauseAll();
    }

    public static void resumeAllEffects() 
    {
    	effectPlayer.resumeAll();
    }

    public static void pauseAll() 
    {
        // Volumes are saved before muting, so resumeAll can restore the levels that held when
        // pausing began. For example, music at 0.8 is saved as 0.8, then set to 0.
        savedMusicVolume = musicPlayer.getVolume();
        savedEffectsVolume = effectPlayer.getVolume();

        effectPlayer.setVolume(0f);
        musicPlayer.setVolume(0f);

        musicPlayer.pause();
        effectPlayer.pauseAll();
    }

    public static void resumeAll() 
    {
        musicPlayer.resume();
        effectPlayer.resumeAll();

        // Calling resumeAll again without a new pauseAll keeps the current volumes, because the
        // saved values were set back to -1.
        if (savedMusicVolume != -1) 
        {
            musicPlayer.setVolume(savedMusicVolume);
            savedMusicVolume = -1f;
        }

        if (savedEffectsVolume != -1) 
        {
            effectPlayer.setVolume(savedEffectsVolume);
            savedEffectsVolume = -1f;
        }
    }

    public static void release() 
    {
    	// The native release is queued as a gameScene event, while both Java players are released
    	// at once on this thread.
    	AppActivity.instance.gameScene.queueEvent(new Runnable() 
		{
			@Override
			public void run()
			{
				releaseJNI();
			}
        });
    	
    	musicPlayer.release();    	
    	effectPlayer.release();
    	
    	// With both set to null, any later call through this class needs init to run again.
    	musicPlayer = null;
		effectPlayer = null;
    }
    
    private static native void initJNI();
    
    private static native void releaseJNI();
}
