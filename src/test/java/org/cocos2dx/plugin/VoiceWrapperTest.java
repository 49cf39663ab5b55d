/*
 * Checks VoiceWrapper's recording, upload, download, playback and file cleanup against a local
 * server from Host.server. A recording is faked by writing VOICE into tmp_record between start and
 * stop. The upload is expected to arrive deflated and signed with key1 and key2, and download
 * requests are signed with key1 over the file name. Results reach the game as JSON messages in the
 * PluginWrapper log under voice_upload and voice_download. Every MediaPlayer is collected through
 * a create listener so its state can be checked.
 */
package org.cocos2dx.plugin;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceWrapperTest.Mic.class)
public class VoiceWrapperTest {
    /**
     * These bytes stand for the recording; the uploaded file must inflate back to them.
     */
    static final byte[] VOICE = "#!AMR voice".getBytes();
    AppActivity activity;
    StandInServer server;
    VoiceWrapper voice;
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The microphone's level. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            return 1234;
        }
    }

    @Before
    public void start() throws Exception {
        activity = Host.start();
        server = Host.server(new JSONArray(), new JSONArray());
        voice = new VoiceWrapper(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        init("/voice/upload");
        // Every MediaPlayer made is kept in creation order, so players.get(n) is the n-th one.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    void init(String uploadPath) {
        // The base URL is read from the zalosdk.url property; init changes only the upload path,
        // so uploads can be sent to wrong endpoints.
        String base = System.getProperty("zalosdk.url");
        voice.initParamHttpConnect("{'key1':'k1','key2':'k2','downTime':5000,'upTime':5000,'gameId':'7','uploadUrl':'"
                + base + uploadPath + "','downloadUrl':'" + base + "/voice/download'}");
    }

    /** Records what the microphone hears (Robolectric's recorder writes no file). */
    void record(boolean send) throws Exception {
        assertEquals(0, voice.callStartRecording("{'duration':5000}"));
        // tmp_record in the storage folder is the file that stopping the recording picks up.
        Files.write(new File(voice.jsCallGetStorageLocation(), "tmp_record").toPath(), VOICE);
        // isSend true uploads at once; false keeps the file for a later jsCallUploadPhp.
        voice.jsCallStopAudioRecording("{'isSend':" + send + ",'addInfo':'u1'}");
    }

    /** The n-th message the game got under key. */
    static JSONObject event(final String key, final int n) throws Exception {
        final List<String> got = new ArrayList<>();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list is rebuilt on each poll, because the log grows between polls.
                got.clear();
                for (String msg : Host.logs("PluginWrapper")) {
                    if (msg.contains(key)) {
                        got.add(msg.substring(msg.indexOf('{')));
                    }
                }
                return got.size() >= n;
            }
        });
        // n counts from 1.
        return new JSONObject(got.get(n - 1));
    }

    static String hmac(String key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
        // %064x keeps the 32-byte HMAC at 64 hex digits, leading zeros included.
        return String.format("%064x", new BigInteger(1, mac.doFinal(data)));
    }

    @Test
    public void recordingIsCompressedSignedAndSent() throws Exception {
        record(true);
        JSONObject done = event("voice_upload", 1);
        assertTrue(done.getBoolean("success"));
        byte[] stored = server.stored(done.getString("name"));
        Inflater zlib = new Inflater();
        zlib.setInput(stored);
        // 99 bytes is enough room for the 11-byte VOICE.
        byte[] plain = new byte[99];
        assertArrayEquals(VOICE, Arrays.copyOf(plain, zlib.inflate(plain)));
        Map<String, String> sent = server.last("/voice/upload");
        assertEquals("u1", sent.get("user_id"));
        // hash_key is HMAC-SHA256 under k2 of the hex HMAC-SHA256 under k1 of the stored bytes,
        // followed by the user id.
        assertEquals(hmac("k2", (hmac("k1", stored) + "u1").getBytes()), sent.get("hash_key"));
    }

    @Test
    public void voiceIsFetchedSavedAndPlayed() throws Exception {
        record(false);
        voice.jsCallUploadPhp("{'userid':'u1'}");
        String name = event("voice_upload", 1).getString("name");
        File saved = new File(voice.jsCallGetStorageLocation(), name);
        DataSource media = DataSource.toDataSource(saved.getPath());
        // Registers the saved path with Robolectric's player as 1000 ms of media, so the player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(media, new ShadowMediaPlayer.MediaInfo(1000, 0));
        voice.jsCallDownloadFromPhpServer("{'fileName':'" + name + "','playNow':true}");
        JSONObject done = event("voice_download", 1);
        assertEquals(name, done.getString("name"));
        // The saved file holds VOICE, so the downloaded bytes were inflated before being written.
        assertArrayEquals(VOICE, Files.readAllBytes(saved.toPath()));
        Map<String, String> asked = server.last("/voice/download");
        // The download request signs only the file name, with key1.
        assertEquals(hmac("k1", name.getBytes()), asked.get("hash_key"));
        assertEquals("7", asked.get("gameId"));
        assertEquals(media, players.get(0).getDataSource());
        assertEquals(State.STARTED, players.get(0).getState());
        voice.jsCallStopAudioPlay();
        // Stopping releases the player, which leaves it in END.
        assertEquals(State.END, players.get(0).getState());
        assertEquals(0, voice.jsCallPlayVoiceByName("{'fileName':'" + name + "'}"));
        assertEquals(0, voice.jsCallPlayLastStoredVoice());
        // Playing by name and playing the last stored voice create players 1 and 2, and the third
        // one is started.
        assertEquals(State.STARTED, players.get(2).getState());
    }

    @Test
    public void failuresReachTheGameAndBlockNothing() throws Exception {
        // Code 1 means there is no voice to play.
        assertEquals(1, voice.jsCallPlayLastStoredVoice());
        assertEquals(1, voice.jsCallPlayVoiceByName("{'fileName':'none'}"));
        // A name containing .. fails without any request reaching the server.
        voice.jsCallDownloadFromPhpServer("{'fileName':'../x','playNow':true}");
        assertFalse(event("voice_download", 1).getBoolean("success"));
        assertNull(server.last("/voice/download"));
        // Uploading to the download path, and then to an unknown path, must each give the game
        // success false.
        init("/voice/download");
        record(true);
        assertFalse(event("voice_upload", 1).getBoolean("success"));
        init("/nothing");
        record(true);
        assertFalse(event("voice_upload", 2).getBoolean("success"));
        init("/voice/upload");
        record(true);
        // The third voice_upload event counts the two failures before it.
        assertTrue(event("voice_upload", 3).getBoolean("success"));
        // Without a duration, starting gives 5.
        assertEquals(5, voice.callStartRecording("{}"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO);
        // With the microphone denied, starting gives 4 and asks again with VoicePermissionCode.
        assertEquals(4, voice.callStartRecording("{'duration':5000}"));
        assertEquals(VoiceWrapper.VoicePermissionCode, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void housekeeping() throws Exception {
        File folder = activity.getExternalFilesDir(null);
        assertEquals(folder.getAbsolutePath(), voice.jsCallGetStorageLocation());
        assertEquals(0, voice.callStartRecording("{'duration':5000}"));
        assertEquals(1234, voice.jsCallGetAmplitude());
        voice.jsCallPrepareAudioSetting();
        // After jsCallPrepareAudioSetting the amplitude reads 0.
        assertEquals(0, voice.jsCallGetAmplitude());
        File old = new File(folder, "old");
        old.createNewFile();
        // The file is 3 days old (86,400,000 ms per day); dateDelete 2 removes files older than
        // two days and returns the count, 1.
        old.setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        assertEquals(1, voice.jsCallDeleteFileBefore("{'dateDelete':2}"));
        assertFalse(old.exists());
    }
}
