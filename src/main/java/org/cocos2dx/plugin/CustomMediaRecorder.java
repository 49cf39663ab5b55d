/*
 * Keeps at most one MediaRecorder and one MediaPlayer, releasing the old one before making
 * another. Every recording goes to the same file, tmp_record in the storage folder, so each new
 * recording replaces the last. lastStoredVoice points at the latest clip that stopped cleanly or
 * downloaded successfully, and playLastStoredVoice plays it. Upload and download outcomes reach
 * the game's scripts through HandleHelper as voice_upload and voice_download events, each carrying
 * a name and a success flag. prepareAudioSetting creates the folder that recording and file
 * cleanup rely on.
 */
package org.cocos2dx.plugin;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import gsn.zingplay.utils.HandleHelper;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records voice clips into the storage folder and plays them back. Status codes: 0 done,
 * 1 failure, 2 refused because the previous recording is still being uploaded.
 */
public class CustomMediaRecorder {
    private static final String TAG = "CustomMediaRecorder";
    private static final String RECORD_NAME = "tmp_record";
    /**
     * A long constant keeps days * DAY_MS in long arithmetic. For example, 30 days is
     * 2,592,000,000 ms, past the int maximum of 2,147,483,647.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final String storageLocation;
    private MediaRecorder recorder;
    private MediaPlayer player;
    private String lastStoredVoice;

    public CustomMediaRecorder(String storageLocation) {
        this.storageLocation = storageLocation;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public String getFullFileName(String name) {
        return storageLocation + File.separator + name;
    }

    public void prepareAudioSetting() {
        new File(storageLocation).mkdirs();
        releaseRecorder();
        stopAudioPlay();
    }

    public int startAudioRecording(int maxDuration, boolean isUploading) {
        // While an upload runs, 2 is returned and the current recorder is left untouched.
        if (isUploading) {
            Log.d(TAG, "previous recording is still uploading");
            return 2;
        }
        // A recording that was never stopped is discarded here and does not become
        // lastStoredVoice.
        releaseRecorder();
        MediaRecorder mr = new MediaRecorder();
        try {
            // MediaRecorder needs source, then format, then encoder, before the output file and
            // prepare(). On any failure the half-configured recorder is released and recorder
            // stays null.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC);
            mr.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mr.setMaxDuration(maxDuration);
            mr.setOutputFile(getFullFileName(RECORD_NAME));
            mr.prepare();
            mr.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "recording failed: " + e.getMessage());
            mr.release();
            return 1;
        }
        recorder = mr;
        return 0;
    }

    public void stopAudioRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
            // lastStoredVoice changes only when stop() succeeds; the recorder is released either
            // way.
            lastStoredVoice = getFullFileName(RECORD_NAME);
        } catch (RuntimeException e) {
            // stop() throws when nothing usable was recorded.
            Log.w(TAG, "stop failed: " + e.getMessage());
        }
        releaseRecorder();
    }

    public int getVolumeRecording() {
        if (recorder == null) {
            return 0;
        }
        // Returns the highest amplitude sampled since the previous call, or 0 when nothing is
        // recording.
        return recorder.getMaxAmplitude();
    }

    public int playAudioFile(String fullPath) {
        // Any current playback stops first, even when the new file turns out to be missing.
        stopAudioPlay();
        if (fullPath == null || !new File(fullPath).isFile()) {
            Log.d(TAG, "no file to play: " + fullPath);
            return 1;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(fullPath);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer done) {
                    done.release();
                    // The field is cleared only if it still holds this player, so a newer player
                    // started afterwards isn't dropped.
                    if (player == done) {
                        player = null;
                    }
                }
            });
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "play failed: " + e.getMessage());
            mp.release();
            return 1;
        }
        player = mp;
        return 0;
    }

    public int playLastStoredVoice() {
        if (lastStoredVoice == null) {
            return 1;
        }
        return playAudioFile(lastStoredVoice);
    }

    public void stopAudioPlay() {
        if (player == null) {
            return;
        }
        try {
            // isPlaying() can throw in an invalid state; the player is released in any case.
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "stop playing failed: " + e.getMessage());
        }
        player.release();
        player = null;
    }

    public int deleteFileBefore(int days) {
        // listFiles() returns null when the folder is missing or unreadable, which counts as
        // nothing deleted.
        File[] files = new File(storageLocation).listFiles();
        if (files == null) {
            return 0;
        }
        long limit = System.currentTimeMillis() - days * DAY_MS;
        int deleted = 0;
        for (File f : files) {
            // Subfolders are skipped and only successful deletes are counted. With days = 0, every
            // file modified before now is deleted.
            if (f.isFile() && f.lastModified() < limit && f.delete()) {
                deleted++;
            }
        }
        return deleted;
    }

    public void onUploadDone(String name, boolean ok) {
        sendResult("voice_upload", name, ok);
    }

    public void onDownloadDone(String fullName, boolean needPlay, boolean ok) {
        if (ok) {
            lastStoredVoice = fullName;
            // Playback is started only after a successful download, and its status is not
            // reported. The event carries the file name without its folder.
            if (needPlay) {
                playAudioFile(fullName);
            }
        }
        sendResult("voice_download", fullName == null ? "" : new File(fullName).getName(), ok);
    }

    private void sendResult(String key, String name, boolean ok) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name == null ? "" : name);
            json.put("success", ok);
            HandleHelper.stopHandler(key, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
