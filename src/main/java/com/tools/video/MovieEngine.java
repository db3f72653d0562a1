/*
 * Lets native code play full-screen movies through one MoviePlayer, created in init. playMovie
 * checks that the file exists, then starts playback on the UI thread. The caller polls
 * isMovieFinished, which clears the playing flag once the player no longer holds a video view.
 */
package com.tools.video;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.LogTools;

import java.io.File;

public class MovieEngine 
{
	private static MoviePlayer player = null;
	public static boolean playing = false;	
	
	public static void init() 
	{
		player = new MoviePlayer(AppActivity.instance);
		
		initJNI();
	}
	
	public static void playMovie(String path, boolean showSkip)
	{
		// Set before the existence check, so a missing file also leaves it true until
		// isMovieFinished sees the player stopped.
		playing = true;
		
		File file = new File(path);
		if (file.exists())
		{
			AppActivity.instance.runOnUiThread(new Runnable() 
		    {
		        @Override
		        public void run()
		        {
		        	player.play(path, showSkip);
		        }
		    });			
		}
		else
		{
			LogTools.logInfo("MovieEngine", path + " does not exists!");
		}
	}
	
	public static boolean isMovieFinished() 
	{		
		boolean finished = player.isStopped();
		if (finished)
		{
			playing = false;
		}		
		
		return finished;
	}
	
	public static void pause() 
	{
		player.pause();
	}
	
	public static void resume() 
	{		
		player.resume();
	}
	
	public static void release() 
	{
		AppActivity.instance.gameScene.queueEvent(new Runnable() 
		{
			@Override
			public void run()
			{
				releaseJNI();
			}
        });
		
		player.release();
		player = null;
	}
	
	private static native void initJNI();
	
	private static native void releaseJNI();	
}
