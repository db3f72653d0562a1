/*
 * Plays one background track at a time with a single MediaPlayer, using currentPath so that the
 * same path reuses the loaded player. Paths starting with "/" are opened as URIs through
 * MediaPlayer.create; other paths are read from the app's assets. A single volume level goes to
 * both channels and carries over to new players. stopPlayer releases the player and sets it to
 * null, while stop only halts it, so that play or rewind can prepare it again.
 */
package com.tools.video;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.zaltalin.stormofwar.AppActivity;
import com.tools.routine.LogTools;

import java.io.IOException;

public class MusicPlayer 
{
    private Context context;
    private MediaPlayer mediaPlayer;
    private String currentPath;
    private boolean paused;
    private float leftVolume;
    private float rightVolume;

    public MusicPlayer(Context context) 
    {
    	this.context = context;
        reset();
    }
    
    public boolean stopPlayer() 
    {
        // Returns false only when there is no player. A state error while stopping is logged, and
        // the player is dropped anyway.
        boolean success = true;    
        
        if (null == mediaPlayer) 
        {
            success = false;
        }
        else 
        {
        	try
        	{
	            mediaPlayer.stop();
	            mediaPlayer.reset();
	            mediaPlayer.release();
        	}
        	catch (IllegalStateException e)
        	{
        		Log.w("MusicPlayer", "stopPlay fail, IllegalStateException: " + e.getMessage());
        	}
             
            // Set to null even after an exception, so a player in a broken state is never reused.
            mediaPlayer = null;
        }
        
        return success;
    }

    public void load(String path) 
    {
        // Loads only when the path changes. If createPlayer fails, currentPath is still set and
        // mediaPlayer is null; play then recreates the player through its null check.
        if (null == currentPath || !currentPath.equals(path)) 
        {
        	if (null != mediaPlayer) 
        	{
                stopPlayer();
            }
            
        	mediaPlayer = createPlayer(path);
        	this.currentPath = path;
        }
    }

    public void play(String path, boolean repeat)
    {
        // Three cases. The first use, and a new path or a lost player, each build a fresh player.
        // The same path with a live player is stopped, prepared again and sought to 0, so the
        // track restarts from the beginning.
        if (currentPath == null) 
        {
        	mediaPlayer = createPlayer(path);
        	currentPath = path;
        }
        else if (!currentPath.equals(path) || null == mediaPlayer)
        {
        	if (null != mediaPlayer) 
        	{
                stopPlayer();
            }
            
        	mediaPlayer = createPlayer(path);
        	currentPath = path;
        }
        else
        {
        	mediaPlayer.stop();
			try {
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A prepare failure is only printed; start is still attempted below.
				e.printStackTrace();
			}
            mediaPlayer.seekTo(0);	
            mediaPlayer.setLooping(repeat);
        }

        // Reached with null when createPlayer failed, for example on a missing asset.
        if (null == mediaPlayer) 
        {
            Log.e("MusicPlayer", "playBackgroundMusic: background media player is null");
        } 
        else 
        {
            mediaPlayer.setLooping(repeat);
            mediaPlayer.start();
            paused = false;
        }
    }

    public void stop()
    {
        if (mediaPlayer != null) 
        {
            mediaPlayer.stop();
            // paused is cleared here, so resume does nothing after stop; play or rewind must
            // prepare the player again.
            paused = false;
        }
    }

    public void pause() 
    {
        // Only a playing track is paused, so paused marks exactly the tracks that resume may
        // restart.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) 
        {
        	mediaPlayer.pause();
            paused = true;
        }
    }

    public void resume()
    {
        if (mediaPlayer != null && paused) 
        {
        	mediaPlayer.start();
            paused = false;
        }
    }

    public void rewind() 
    {
        if (mediaPlayer != null) 
        {
        	mediaPlayer.stop();
            try 
            {
            	// Any failure in the prepare, seek and start chain is logged and leaves paused
            	// unchanged.
            	mediaPlayer.prepare();
            	mediaPlayer.seekTo(0);
            	mediaPlayer.start();
                paused = false;
            } 
            catch (Exception e) 
            {
                LogTools.logException("MusicPlayer", e);
            }
        }
    }

    public boolean isPlaying() 
    {
        return (mediaPlayer == null) ? false : mediaPlayer.isPlaying();
    }

    public void release() 
    {
        if (null != mediaPlayer) 
        {
            stopPlayer();
        }
        
        context = null;
    }

    public float getVolume() 
    {
        // Returns the mean of the two channel levels, or 0 when there is no player; with both
        // channels at 0.5 it returns 0.5.
        return (null != mediaPlayer) ? (leftVolume + rightVolume) / 2f : 0f;
    }

    public void setVolume(float volume) 
    {
        // Clamps to 0..1: -0.2 becomes 0 and 1.5 becomes 1. The level is stored even without a
        // player, so the next createPlayer applies it.
        if (volume < 0) 
        {
            volume = 0f;
        }
        if (volume > 1) 
        {
            volume = 1f;
        }
        
        this.rightVolume = this.leftVolume = volume;
        
        if (null != mediaPlayer) 
        {
            mediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }
    
    private void reset() 
    {
        // The default level is 0.5 on both channels.
        leftVolume = 0.5f;
        rightVolume = 0.5f;
        mediaPlayer = null;
        paused = false;
        currentPath = null;
    }

    private MediaPlayer createPlayer(String path) 
    {
        MediaPlayer player = null;

        try 
        {
			// A leading "/" selects MediaPlayer.create, which returns a player that is already
			// prepared. Other paths are asset names that need setDataSource and prepare here.
			if (path.startsWith("/"))
			{
				Uri uri = Uri.parse(path);				
				player = MediaPlayer.create(AppActivity.instance.getApplicationContext(), uri);
				
				player.setVolume(leftVolume, rightVolume);
			}
			else
			{
				player = new MediaPlayer();					
				AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd(path);
				player.setDataSource(assetFileDescriptor.getFileDescriptor(), 
						assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());		
				// The descriptor is closed once the data source is set, before prepare.
				assetFileDescriptor.close();
				player.prepare();
				
				player.setVolume(leftVolume, rightVolume);
			}
        } 
		catch (Exception e) 
		{
            // On any failure the half-built player is released and null is returned, so callers
            // must check for null.
            if (null != player)
            {
                player.release();
            }
            player = null;
            LogTools.logException("MusicPlayer", e);
        }    

        return player;
    }
}
