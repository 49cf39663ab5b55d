/*
 * Sends recorded voice clips to an HTTP server and fetches them back, signing each request with a
 * hex string of an HMAC-SHA256 digest. The public upload and download calls post their work to the
 * main looper. The private workers then build an AsyncHttpClient request whose response handlers
 * report the outcome through the CustomMediaRecorder's onUploadDone or onDownloadDone. Uploads
 * deflate the file with zlib and stage it as tmp_record.zip beside the source, and downloads
 * inflate the body before writing it. The isUploading flag is shared by the upload entry point,
 * the worker and the response handlers, and keeps a second upload from starting until the current
 * one ends.
 */
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageClient {
    /**
     * Both defaults are in milliseconds, the unit AsyncHttpClient.setTimeout takes, so 10000 is
     * ten seconds; they apply until setUploadTimeout or setDownloadTimeout replaces them.
     */
    public final static int MAX_TIME_UPLOAD = 10000;
    public final static int MAX_TIME_DOWNLOAD = 10000;
    public static final String HMAC_SHA256 = "HmacSHA256";
    private int upTimeout = MAX_TIME_UPLOAD;
    private int downTimeout = MAX_TIME_DOWNLOAD;
    /**
     * Name the server returned for the last upload; it is reset to empty before each post, so the
     * failure callbacks pass an empty name.
     */
    private String fileNameServer;
    /**
     * Set just before a post and cleared in every response handler; uploadVoiceHttp reads it, and
     * checkIsUploading exposes it.
     */
    private boolean isUploading = false;
    /**
     * Path of the staged compressed file, kept in a field so the response handlers can delete it
     * once the request ends.
     */
    private String lastFileUp;
    public void setUploadTimeout(int time) {
        upTimeout = time;
    }
    public void setDownloadTimeout(int time) {
        downTimeout = time;
    }

    /**
     * Runs on the main thread via downloadVoiceHttp. It refuses any fileName that would resolve
     * outside path before sending a request, then sends name, hash_key and gameId as GET
     * parameters, the hash being the name signed with key.
     */
    private void doClientDownloadVoice(String urlDown, final String path, final String fileName, String key, final CustomMediaRecorder obj, final boolean needPlay, final String gameId){
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(downTimeout);
        final long startTime = System.currentTimeMillis();
        try {
            // Canonical paths resolve ../ segments, so a name such as ../x is refused with a
            // failed callback and no request is made.
            if (!isInsideFolder(new File(path + File.separator), new File(path + File.separator + fileName))) {
                obj.onDownloadDone("", false, false);
                Log.d("Plugin Voice Message", "download failed: invalid file name");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // getCanonicalPath can throw here, and that is also reported to obj as a failed
            // download.
            obj.onDownloadDone("", false, false);
            return;
        }
        // HMAC-SHA256 gives 32 bytes, so hashString is 64 hex characters.
        byte[] hashResult = calculateDownloadHash(fileName, key);
        String hashString = toHex(hashResult);
        RequestParams params = new RequestParams();
        params.put("name", fileName);
        params.put("hash_key", hashString);
        params.put("gameId", gameId);
        // A response with any other content type goes to onFailure.
        String[] allowedContentType = new String[] { "application/octet-stream", "text/html" };
        BinaryHttpResponseHandler binHandler = new BinaryHttpResponseHandler(allowedContentType) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // The file is written under the same name the server was asked for, replacing any
                // existing file of that name in path.
                String fullName = path + File.separator + fileName;
                File downFile = new File(fullName);
                try {
                    // The body is zlib data and is inflated before writing; an inflate or write
                    // error is reported to obj as a failed download.
                    byte[] voiceData = CustomCompress.zlibInflate(binaryData);
                    FileOutputStream output = new FileOutputStream(downFile);
                    try {
                        output.write(voiceData);
                    } finally {
                        output.close();
                    }
                    final long endTime = System.currentTimeMillis();
                    long dur = endTime - startTime;
                    Log.d("Plugin Voice Message","download time(ms): " + dur);
                    obj.onDownloadDone(fullName, needPlay, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    obj.onDownloadDone("", false, false);
                }

            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                obj.onDownloadDone("", false, false);
                Log.d("Plugin Voice Message", "download failed: " + error.getMessage());
            }
        };
        // An exception thrown while starting the request is only logged here.
        try {
            client.get(urlDown, params, binHandler);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the download to the main looper, so the client and its handler are created there; the
     * call returns at once and the result arrives through obj.onDownloadDone.
     */
    public void downloadVoiceHttp(final String urlDown, final String path, final String fileName, final String key,final CustomMediaRecorder obj,final boolean needPlay, final String gameId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doClientDownloadVoice(urlDown, path, fileName, key, obj, needPlay, gameId);
            }
        });
    }

    /**
     * Reads the whole recording into memory, deflates it, hashes the compressed bytes and writes
     * them to tmp_record.zip in the recording's folder; only that staged file is posted.
     */
    private void doClientUploadHttp(String urlUp, String fullName, String userid, String key1, String key2, final CustomMediaRecorder obj, final String gameId) {
        RequestParams params = new RequestParams();
        File upFile = new File(fullName);
        byte[] byteFile = new byte[(int) upFile.length()];
        try {
            FileInputStream fis=new FileInputStream(upFile);
            try {
                fis.read(byteFile);
            } finally {
                fis.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // A read error is reported to obj before isUploading is set, so later uploads are not
            // blocked.
            obj.onUploadDone("", false);
            return;
        }
        // The hash covers the compressed bytes, which are the exact bytes the server receives in
        // userfile.
        byte[] comData = CustomCompress.zlibDeflate(byteFile);
        byte[] hashResult = calculateUploadHash(comData, userid, key1, key2);
        // Fixed name beside the source file; each upload reuses this path, and isUploading keeps
        // two uploads from writing it at once.
        lastFileUp = upFile.getParent() + File.separator + "tmp_record.zip";
        File tmpFile = new File(lastFileUp);
        try {
            FileOutputStream fos = new FileOutputStream(tmpFile);
            try {
                fos.write(comData);
            } finally {
                fos.close();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            obj.onUploadDone("", false);
            return;
        }
        fileNameServer = "";
        // The request is built and isUploading is set only when hashing succeeded.
        if (hashResult != null) {
            final String hashKey = toHex(hashResult);
            try {
                params.put("userfile", tmpFile);
                params.put("user_id", userid);
                params.put("hash_key", hashKey);
                params.put("gameId", gameId);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }

            final long startTime = System.currentTimeMillis();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(upTimeout);
            // Set on the main thread right before the post, where the second check in
            // uploadVoiceHttp sees it.
            isUploading = true;

            JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    final long endTime = System.currentTimeMillis();
                    final long dur = endTime - startTime;
                    // isUploading is cleared before the JSON is parsed, so a reply without "name"
                    // still unblocks later uploads; the game is told it failed.
                    isUploading = false;
                    File f = new File(lastFileUp);
                    f.delete();
                    try {
                        fileNameServer = response.getString("name");
                        Log.d("Plugin Voice Message","upload time: " + dur);
                        obj.onUploadDone(fileNameServer, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        obj.onUploadDone(fileNameServer, false);
                    }

                }
                // The two onFailure overloads cover error bodies parsed as JSON and as plain text.
                // Both delete the staged file, clear isUploading and report failure with
                // fileNameServer, which is still empty here.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                    File f = new File(lastFileUp);
                    f.delete();
                    isUploading = false;
                    obj.onUploadDone(fileNameServer, false);
                    final long endTime = System.currentTimeMillis();
                    final long dur = endTime - startTime;
                    Log.d("Plugin Voice Message","Failure: time - " + dur + " message: " + error.getMessage());
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorMessage, Throwable error) {
                    File f = new File(lastFileUp);
                    f.delete();
                    isUploading = false;
                    obj.onUploadDone(fileNameServer, false);
                    final long endTime = System.currentTimeMillis();
                    final long dur = endTime - startTime;
                    Log.d("Plugin Voice Message","Failure: " + dur + " message: " + errorMessage);
                }
            };

            try {
                client.post(urlUp, params, jsonHandler);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The flag is checked on the caller's thread, and again on the main thread where it is set,
     * so of two quick calls only the first uploads.
     */
    public void uploadVoiceHttp(final String urlUp,final String fullName,final String userid, final String key1, final String key2,final CustomMediaRecorder obj, final String gameId) {
        if (!isUploading) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isUploading) {
                        doClientUploadHttp(urlUp, fullName, userid, key1, key2, obj, gameId);
                    }
                }
            });
        }
    }

    /**
     * VoiceWrapper.callStartRecording passes this value to the recorder's startAudioRecording.
     */
    public boolean checkIsUploading() {
        return isUploading;
    }

    // HMAC of the data with key1, then HMAC of its hex form plus the user id with key2
    private byte[] calculateUploadHash(byte[] byteFile, String userid, String key1, String key2) {
        byte[] result = null;
        Mac mac = null;
        try {
            Key sk = new SecretKeySpec(key1.getBytes(), HMAC_SHA256);
            mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            byte[] hmac = mac.doFinal(byteFile);

            sk = new SecretKeySpec(key2.getBytes(), HMAC_SHA256);
            mac = Mac.getInstance(sk.getAlgorithm());
            mac.init(sk);
            // The first digest is turned into lowercase hex before the user id is appended, giving
            // 64 hex characters followed by the id. Keys and text are encoded with getBytes, which
            // uses the platform's default charset.
            String tmp = toHex(hmac) + userid;
            result = mac.doFinal(tmp.getBytes());
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Null when the algorithm or key is rejected; doClientUploadHttp then sends no request.
        return result;
    }

    /**
     * A single HMAC-SHA256 over the bytes of the file name, using the one key.
     */
    private byte[] calculateDownloadHash(String fileName, String key){
        byte[] result = null;
        Mac mac = null;
        try {
            Key sk1 = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
            mac = Mac.getInstance(sk1.getAlgorithm());
            mac.init(sk1);
            result = mac.doFinal(fileName.getBytes());
        }catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares canonical paths and appends a separator to the base. This keeps a sibling such as
     * /data/files2/a from counting as inside /data/files, and the base path itself fails too,
     * since it lacks the trailing separator.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Formats each byte as two lowercase hex digits of its unsigned value, so byte -1 becomes ff
     * and 10 becomes 0a.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte bb : bytes) {
            result.append(String.format("%02x", bb));
        }
        return result.toString();
    }
}
