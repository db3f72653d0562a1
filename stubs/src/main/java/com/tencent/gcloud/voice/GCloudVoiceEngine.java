/**
 * Stand-in for the GCloud voice engine, voice-message part, with a local folder as its server
 * (cacheDir/gvoice-server). There is no microphone: a recording is a small text file holding its
 * duration ("duration_ms=N"). Uploads copy the file to the server folder under a new file id,
 * downloads copy it back. Results are queued and delivered to the notify only inside Poll(), on
 * the caller's thread. Methods return 0 on success (for uploads and downloads: request accepted).
 * Notification codes: 7 message key applied, 11/12 upload done/failed, 13/14 download
 * done/failed, 21 playback done.
 */
package com.tencent.gcloud.voice;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.function.Consumer;

public class GCloudVoiceEngine {
    private static final int OK = 0, ERR_NOT_INIT = 1, ERR_MODE = 2, ERR_PARAM = 3, ERR_PATH = 4, ERR_STATE = 5;
    private static final int KEY_APPLIED = 7, UPLOAD_DONE = 11, UPLOAD_FAILED = 12, DOWNLOAD_DONE = 13,
            DOWNLOAD_FAILED = 14, PLAY_DONE = 21;
    private static final int MESSAGE_MODE = 2;
    private static final String DURATION = "duration_ms=";
    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();
    private final ArrayDeque<Consumer<IGCloudVoiceNotify>> pending = new ArrayDeque<>();
    private Context context;
    private String appId, appKey, openId, recordingPath;
    private boolean initialised;
    private int mode, maxLengthMs;
    private long recordingStart;
    private IGCloudVoiceNotify notify;

    public static GCloudVoiceEngine getInstance() { return instance; }

    public synchronized int init(Context context, Activity activity) {
        this.context = context;
        return log("init", context == null ? ERR_PARAM : OK);
    }

    public synchronized int SetAppInfo(String appId, String appKey, String openId) {
        this.appId = appId;
        this.appKey = appKey;
        this.openId = openId;
        return log("SetAppInfo " + appId + " openId=" + openId, appId == null || appKey == null ? ERR_PARAM : OK);
    }

    public synchronized int Init() {
        initialised = context != null && appId != null && appKey != null;
        return log("Init", initialised ? OK : ERR_NOT_INIT);
    }

    public synchronized int SetMode(int mode) {
        if (initialised) this.mode = mode;
        return log("SetMode " + mode, initialised ? OK : ERR_NOT_INIT);
    }

    public synchronized int SetNotify(IGCloudVoiceNotify n) { notify = n; return log("SetNotify", OK); }

    public synchronized int ApplyMessageKey(int msTimeout) {
        if (!initialised) return log("ApplyMessageKey", ERR_NOT_INIT);
        // msTimeout is ignored and the key is always granted. GCloud Voice requests the key from
        // its server and can report a failure or a timeout.
        pending.add(n -> n.OnApplyMessageKey(KEY_APPLIED));
        return log("ApplyMessageKey", OK);
    }

    public synchronized int SetMaxMessageLength(int ms) {
        maxLengthMs = ms;
        return log("SetMaxMessageLength " + ms, OK);
    }

    /** Needs an initialised engine in message mode (2), no running recording and an existing folder for the file. */
    public synchronized int StartRecording(String path) {
        int code = !initialised ? ERR_NOT_INIT : mode != MESSAGE_MODE ? ERR_MODE : recordingPath != null ? ERR_STATE
                : path == null || !new File(path).getAbsoluteFile().getParentFile().isDirectory() ? ERR_PATH : OK;
        if (code == OK) {
            recordingPath = path;
            recordingStart = SystemClock.elapsedRealtime();
        }
        return log("StartRecording " + path, code);
    }

    /** Writes the recording file: its duration since StartRecording, capped by the max message length. */
    public synchronized int StopRecording() {
        if (!initialised || recordingPath == null) return log("StopRecording", !initialised ? ERR_NOT_INIT : ERR_STATE);
        long ms = SystemClock.elapsedRealtime() - recordingStart;
        if (maxLengthMs > 0) ms = Math.min(ms, maxLengthMs);
        String path = recordingPath;
        recordingPath = null;
        try {
            Files.write(new File(path).toPath(), (DURATION + ms + "\n").getBytes(StandardCharsets.UTF_8));
            return log("StopRecording " + path + " " + ms + " ms", OK);
        } catch (IOException e) {
            return log("StopRecording " + path + " " + e, ERR_PATH);
        }
    }

    public synchronized int UploadRecordedFile(String path, int msTimeout) {
        if (!initialised) return log("UploadRecordedFile " + path, ERR_NOT_INIT);
        String fileId = UUID.randomUUID().toString().replace("-", "");
        // msTimeout is ignored and the copy is done here, before returning. GCloud Voice transfers
        // over the network and reports a timeout when msTimeout runs out.
        boolean done = false;
        if (path != null && new File(path).isFile()) {
            File server = server();
            done = (server.isDirectory() || server.mkdirs()) && copy(new File(path), new File(server, fileId));
        }
        final int code = done ? UPLOAD_DONE : UPLOAD_FAILED;
        final String id = done ? fileId : null;
        pending.add(n -> n.OnUploadFile(code, path, id));
        return log("UploadRecordedFile " + path + (done ? " as " + fileId : " failed: no such file"), OK);
    }

    public synchronized int DownloadRecordedFile(String fileID, String path, int msTimeout) {
        if (!initialised) return log("DownloadRecordedFile " + fileID, ERR_NOT_INIT);
        File stored = fileID != null && fileID.matches("[0-9a-f]+") ? new File(server(), fileID) : null;
        boolean done = stored != null && stored.isFile() && path != null && copy(stored, new File(path));
        final int code = done ? DOWNLOAD_DONE : DOWNLOAD_FAILED;
        pending.add(n -> n.OnDownloadFile(code, path, fileID));
        return log("DownloadRecordedFile " + fileID + " to " + path + (done ? "" : " failed"), OK);
    }

    /** Playback ends at once; the end is reported through OnPlayRecordedFile. */
    public synchronized int PlayRecordedFile(String path) {
        int code = !initialised ? ERR_NOT_INIT : path == null || !new File(path).isFile() ? ERR_PATH : OK;
        if (code == OK) pending.add(n -> n.OnPlayRecordedFile(PLAY_DONE, path));
        return log("PlayRecordedFile " + path, code);
    }

    /**
     * These only report whether the engine is initialised and change no state. The engine itself
     * stops playback and suspends or resumes its audio.
     */
    public synchronized int StopPlayFile() { return log("StopPlayFile", initialised ? OK : ERR_NOT_INIT); }
    public synchronized int Pause() { return log("Pause", initialised ? OK : ERR_NOT_INIT); }
    public synchronized int Resume() { return log("Resume", initialised ? OK : ERR_NOT_INIT); }

    /** Delivers the queued notifications on the calling thread. Prints only when something is delivered. */
    public int Poll() {
        IGCloudVoiceNotify target;
        ArrayDeque<Consumer<IGCloudVoiceNotify>> ready;
        synchronized (this) {
            if (!initialised) return ERR_NOT_INIT;
            target = notify;
            if (target == null || pending.isEmpty()) return OK;
            ready = new ArrayDeque<>(pending);
            pending.clear();
        }
        System.out.println("[GCloudVoice] Poll delivers " + ready.size() + " notification(s)");
        for (Consumer<IGCloudVoiceNotify> n : ready) n.accept(target);
        return OK;
    }

    /** bytes[0] = file size, seconds[0] = recorded duration; fails for a file that is not a recording. */
    public int GetFileParam(String path, int[] bytes, float[] seconds) {
        if (path == null || bytes == null || seconds == null || bytes.length == 0 || seconds.length == 0) {
            return log("GetFileParam " + path, ERR_PARAM);
        }
        int code = ERR_PATH;
        try {
            File file = new File(path);
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            code = ERR_STATE;
            if (text.startsWith(DURATION)) {
                seconds[0] = Long.parseLong(text.substring(DURATION.length())) / 1000f;
                bytes[0] = (int) file.length();
                code = OK;
            }
        } catch (IOException | NumberFormatException e) {
            // code stays an error: no such file, or not a recording
        }
        return log("GetFileParam " + path, code);
    }

    private File server() { return new File(context.getCacheDir(), "gvoice-server"); }

    private static boolean copy(File from, File to) {
        try {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int log(String call, int code) {
        System.out.println("[GCloudVoice] " + call + " -> " + code);
        return code;
    }
}
