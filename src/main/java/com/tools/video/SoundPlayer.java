/*
 * Plays short sound samples through one SoundPool, keyed by a name that is either an absolute file
 * path or an asset path. Names map to sample ids in nameToId, the load-complete listener records
 * finished samples in loadedIds, and streamsById keeps the stream ids of each sample's plays so
 * that stop, pause, resume and volume changes can reach every stream. A play request for an
 * unknown name starts the load and queues the id in pendingIds, and the listener then plays it
 * once without looping. The shared maps are guarded by lock, and release must be the last call
 * because it nulls the pool and the maps.
 */
package com.tools.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.tools.routine.LogTools;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class SoundPlayer {
    /**
     * Caps both the pool's simultaneous streams and the number of stream ids remembered per
     * sample; playLoaded drops the oldest id once a list holds 32.
     */
    private static final int MAX_STREAMS = 32;

    private Context context = null;
    @SuppressWarnings("deprecation")
    private SoundPool soundPool = null;
    private HashMap<Integer, ArrayList<Integer>> streamsById = null;
    private HashMap<String, Integer> nameToId = null;
    private HashMap<Integer, Boolean> loadedIds = null;
    private ArrayList<Integer> pendingIds = null;
    private float leftVolume;
    private float rightVolume;
    private final Object lock = new Object();
    /**
     * Returned by loadSound when loading throws and by playSound when a known sample has not
     * finished loading.
     */
    private int noId = -1;

    @SuppressWarnings("deprecation")
    public SoundPlayer(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * Returns the cached id for a name, or loads the name and caches the result. A failed load is
     * cached as -1, so that name is not retried until unloadSound or stopAll clears it.
     */
    public int getSoundId(String strSound) {
        Integer soundId = nameToId.get(strSound);

        if (soundId == null) {
            soundId = loadSound(strSound);
            synchronized (lock) {
                nameToId.put(strSound, soundId);
            }
        }

        return soundId;
    }

    /**
     * Unknown names are ignored. Stops every remembered stream before unloading, then removes the
     * name and id from every map so a later request loads the sample afresh.
     */
    public void unloadSound(String strSound) {
        Integer soundId = nameToId.get(strSound);
        if (soundId == null) {
            return;
        }
        synchronized (lock) {
            ArrayList<Integer> streamIds = streamsById.get(soundId);
            if (streamIds != null && !streamIds.isEmpty()) {
                for (Integer id : streamIds) {
                    soundPool.stop(id);
                }
                streamIds.clear();
            }
            streamsById.remove(soundId);
            soundPool.unload(soundId);

            nameToId.remove(strSound);
            loadedIds.remove(soundId);
            pendingIds.remove(soundId);
        }
    }

    /**
     * There are three cases: a known but still-loading name returns -1 without playing; a loaded
     * name plays at once; an unknown name starts loading and is queued, and the listener plays it
     * once, ignoring loop. In the last two cases the returned value is the sample id, not a stream
     * id, which is what stopSound, pauseSound and resumeSound take.
     */
    public int playSound(String strSound, boolean loop) {
        synchronized (lock) {
            Integer soundId = nameToId.get(strSound);
            if (soundId != null) {
                Boolean flag = loadedIds.get(soundId);
                if (flag == null) {
                    return noId;
                } else {
                    playLoaded(soundId, loop);
                }
            } else {
                // Not loaded yet: play it once loading completes
                soundId = getSoundId(strSound);
                // The listener takes the same lock, so it cannot check this list for the finished
                // load before the id has been added.
                pendingIds.add(soundId);
            }
            return soundId;
        }
    }

    /**
     * Stops each remembered stream of the sample and forgets them, but keeps the sample loaded and
     * its name mapped.
     */
    public void stopSound(int soundId) {
        synchronized (lock) {
            ArrayList<Integer> streamIds = streamsById.get(soundId);
            if (streamIds != null && !streamIds.isEmpty()) {
                for (Integer id : streamIds) {
                    soundPool.stop(id);
                }
                streamIds.clear();
                streamsById.remove(soundId);
            }
        }
    }

    /**
     * A sample with no remembered streams is a no-op; the list is kept, so resumeSound can reach
     * the same streams.
     */
    public void pauseSound(int soundId) {
        synchronized (lock) {
            ArrayList<Integer> streamIds = streamsById.get(soundId);
            if (streamIds != null) {
                for (Integer id : streamIds) {
                    soundPool.pause(id);
                }
            }
        }
    }

    public void resumeSound(int soundId) {
        synchronized (lock) {
            ArrayList<Integer> streamIds = streamsById.get(soundId);
            if (streamIds != null) {
                for (Integer id : streamIds) {
                    soundPool.resume(id);
                }
            }
        }
    }

    /**
     * Acts on all active streams through SoundPool's auto pause, independent of streamsById.
     */
    public void pauseAll() {
        soundPool.autoPause();
    }

    public void resumeAll() {
        soundPool.autoResume();
    }

    /**
     * Samples are unloaded and name mappings cleared, so the next request for any name loads the
     * sample again.
     */
    public void stopAll() {
        synchronized (lock) {
            try {
                if (!streamsById.isEmpty()) {
                    for (ArrayList<Integer> list : streamsById.values()) {
                        for (int id : list) {
                            soundPool.stop(id);
                        }
                    }
                }
            } catch (Exception e) {
                LogTools.logException("SoundPlayer", e);
                lock.notify();
            }
            for (int id : nameToId.values()) {
                soundPool.unload(id);
            }
            nameToId.clear();
            streamsById.clear();
            loadedIds.clear();
            pendingIds.clear();
        }
    }

    /**
     * setVolume always sets both channels together, so the mean equals the last value set, or 0.5
     * by default.
     */
    public float getVolume() {
        return (leftVolume + rightVolume) / 2;
    }

    /**
     * Clamps to [0, 1], so 1.4 becomes 1 and -0.2 becomes 0. The value is stored for both
     * channels, so later plays use it, and it is applied at once to every remembered stream.
     */
    public void setVolume(float volume) {
        if (volume < 0) {
            volume = 0;
        }
        if (volume > 1) {
            volume = 1;
        }
        rightVolume = leftVolume = volume;

        synchronized (lock) {
            if (!streamsById.isEmpty()) {
                for (ArrayList<Integer> list : streamsById.values()) {
                    for (int id : list) {
                        soundPool.setVolume(id, leftVolume, rightVolume);
                    }
                }
            }
        }
    }

    /**
     * After this call every method that touches the pool or the maps meets null, so the player
     * cannot be reused.
     */
    public void release() {
        soundPool.release();

        synchronized (lock) {
            streamsById.clear();
            nameToId.clear();
            loadedIds.clear();
            pendingIds.clear();
            streamsById = null;
            nameToId = null;
            loadedIds = null;
            pendingIds = null;
            soundPool = null;
            context = null;
        }
    }

    @SuppressWarnings("deprecation")
    public int loadSound(String strSound) {
        // Any exception is logged and leaves the -1 result; samples load at priority 1, and the
        // asset descriptor is closed right after the load is issued.
        int soundId = noId;
        try {
            // Absolute paths are loaded from the file system, others from the assets
            if (strSound.startsWith("/")) {
                soundId = soundPool.load(strSound, 1);
            } else {
                AssetFileDescriptor fd = context.getAssets().openFd(strSound);
                soundId = soundPool.load(fd, 1);
                fd.close();
            }
        } catch (Exception e) {
            LogTools.logException("SoundPlayer", e);
        }
        return soundId;
    }

    private void initialize() {
        streamsById = new HashMap<Integer, ArrayList<Integer>>();
        nameToId = new HashMap<String, Integer>();
        loadedIds = new HashMap<Integer, Boolean>();
        pendingIds = new ArrayList<Integer>();
        // Uses 32 streams on the music stream; the last argument is the sample-rate conversion
        // quality.
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 5);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (lock) {
                    loadedIds.put(sampleId, true);
                    boolean play = pendingIds.contains(sampleId);
                    if (status == 0 && play) {
                        playLoaded(sampleId, false);
                    }
                }
            }
        });

        // Both channels start at 0.5, which playLoaded and getVolume use until setVolume is
        // called.
        leftVolume = 0.5f;
        rightVolume = 0.5f;
    }

    /**
     * Callers must hold lock. Plays at the current volumes with priority 1 and rate 1.0, where a
     * loop value of -1 repeats until stopped and 0 plays once. The stream id is appended to the
     * sample's list, and the oldest is dropped when 32 are already held; for example, a 33rd play
     * removes the first stream id, so that stream can no longer be stopped by id.
     */
    private int playLoaded(int soundId, boolean loop) {
        int streamId = soundPool.play(soundId, leftVolume, rightVolume, 1,
                loop ? -1 : 0, 1.0f);

        ArrayList<Integer> list = streamsById.get(soundId);
        if (list == null) {
            list = new ArrayList<Integer>();
            streamsById.put(soundId, list);
        }
        if (list.size() >= MAX_STREAMS) {
            list.remove(0);
        }
        list.add(streamId);
        return streamId;
    }
}
