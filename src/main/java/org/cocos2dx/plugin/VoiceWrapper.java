/*
 * Links game-side calls, which pass their arguments as JSON strings, to a CustomMediaRecorder for
 * recording and playback and to a VoiceMessageClient for upload and download. initParamHttpConnect
 * supplies the URLs, HMAC keys, timeouts and gameId that the upload and download calls forward.
 * Recording starts only once storage-write and record-audio permissions are held; otherwise a
 * permission request begins and a code is returned. The jsCall methods that parse JSON log parse
 * errors and then either return -1 or make no call.
 */
package org.cocos2dx.plugin;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceWrapper implements PluginListener {
    public final int PluginType = 5;
    private CustomMediaRecorder voiceMessage;
    private VoiceMessageClient voiceClient;
    public Context mContext;
    private String upLoadUrl;
    private String downloadUrl;
    private String key1 = "";
    private String key2 = "";
    private String gameId = "";
    /**
     * The recorder stores files in the app's external files directory. If that lookup or the
     * recorder's constructor throws, voiceMessage stays null, which jsCallPlayLastStoredVoice,
     * jsCallStopAudioPlay and jsCallGetAmplitude check for.
     */
    public VoiceWrapper(Context context){
        mContext = context;
        voiceClient = new VoiceMessageClient();
        try{
            File dir = mContext.getExternalFilesDir(null);
            if(!dir.exists()) {
                dir.mkdir();
            }
            voiceMessage = new CustomMediaRecorder(dir.getAbsolutePath());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads key1, key2, downTime, upTime, uploadUrl, downloadUrl and gameId in that order, with
     * the timeouts in milliseconds. A missing or mistyped key stops parsing there, so the fields
     * read before it take new values and the later ones keep their old values.
     */
    public void initParamHttpConnect(String data) {
        try {
            JSONObject jsonData = new JSONObject(data);
            key1 = jsonData.getString("key1");
            key2 = jsonData.getString("key2");
            voiceClient.setDownloadTimeout(jsonData.getInt("downTime"));
            voiceClient.setUploadTimeout(jsonData.getInt("upTime"));
            upLoadUrl = jsonData.getString("uploadUrl");
            downloadUrl = jsonData.getString("downloadUrl");
            gameId = jsonData.getString("gameId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 4 when permissions are missing and a request was started, 5 when data has no integer
     * duration, and otherwise the recorder's own result. The client's current upload state is
     * passed along to the recorder.
     */
    public int callStartRecording(String data){
        Log.d("Plugin Voice Message", "start recording");
        int i = 0;
        if (!checkPermission()){
            requestPermission();
            i = 4;
        }
        else {
            int maxDur;
            try {
                maxDur = new JSONObject(data).getInt("duration");
            } catch (JSONException e) {
                e.printStackTrace();
                return 5;
            }
            Log.wtf("Plugin Voice Message", "start recording");
            i = voiceMessage.startAudioRecording(maxDur, voiceClient.checkIsUploading());
        }
        return i;
    }

    /**
     * Uploads the recording named tmp_record, resolved through the recorder, with the userid from
     * data as both the user_id field and the input to the second hash.
     */
    public void jsCallUploadPhp(String data){
        try{
            String uid = new JSONObject(data).getString("userid");
            voiceClient.uploadVoiceHttp(upLoadUrl, voiceMessage.getFullFileName("tmp_record"), uid, key1, key2, voiceMessage, gameId);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Stops recording first; then, when isSend is true, uploads the same tmp_record file with
     * addInfo in the user-id slot, so addInfo also enters the upload hash.
     */
    public void jsCallStopAudioRecording(String data) {
        try{
            JSONObject jsonData = new JSONObject(data);
            // If isSend or addInfo is missing, the exception also skips stopAudioRecording.
            boolean needUpload = jsonData.getBoolean("isSend");
            String info = jsonData.getString("addInfo");
            voiceMessage.stopAudioRecording();
            if (needUpload){
                voiceClient.uploadVoiceHttp(upLoadUrl, voiceMessage.getFullFileName("tmp_record"), info, key1, key2, voiceMessage, gameId);
            }

        } catch (JSONException e){
            e.printStackTrace();
        }
    }
    public int jsCallPlayLastStoredVoice(){
        if (voiceMessage!=null){
            return voiceMessage.playLastStoredVoice();
        }
        else
            return -1;
    }

    /**
     * fileName is resolved through getFullFileName before playback; -1 means data had no fileName.
     */
    public int jsCallPlayVoiceByName(String data){
        int i = -1;
        try{
            String fileName = new JSONObject(data).getString("fileName");
            i = voiceMessage.playAudioFile(voiceMessage.getFullFileName(fileName));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return i;
    }

    public void jsCallStopAudioPlay(){
        if (voiceMessage!=null){
            voiceMessage.stopAudioPlay();
        }

    }

    /**
     * Files are saved into the recorder's storage location, and only key1 signs the request;
     * playNow comes back to the recorder as the needPlay flag of onDownloadDone.
     */
    public void jsCallDownloadFromPhpServer(String data){
        try{
            JSONObject jsonData = new JSONObject(data);
            String fileName = jsonData.getString("fileName");
            boolean needPlay = jsonData.getBoolean("playNow");
            voiceClient.downloadVoiceHttp(downloadUrl, voiceMessage.getStorageLocation(), fileName, key1,voiceMessage, needPlay, gameId);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static final int VoicePermissionCode = 1001;
    /**
     * mContext must be an Activity, since every permission call goes through this cast.
     */
    public Activity getActivity() {
        return (Activity) mContext;
    }

    public int jsCallGetAmplitude(){
        if (voiceMessage!=null){
            return voiceMessage.getVolumeRecording();
        }
        else
            return -1;
    }

    public void jsCallPrepareAudioSetting(){
        voiceMessage.prepareAudioSetting();
    }

    /**
     * True only when both WRITE_EXTERNAL_STORAGE and RECORD_AUDIO are granted.
     */
    public boolean checkPermission() {
            int result = ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE);
            int result1 = ContextCompat.checkSelfPermission(getActivity(), RECORD_AUDIO);
            return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }

    public String jsCallGetStorageLocation(){
        return voiceMessage.getStorageLocation();
    }

    /**
     * dateDelete goes unchanged to the recorder; -1 means the key was missing or not an integer.
     */
    public int jsCallDeleteFileBefore(String data){
        int i = -1;
        try {
            int dateDelete = new JSONObject(data).getInt("dateDelete");
            i = voiceMessage.deleteFileBefore(dateDelete);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
        return i;
    }

    /**
     * When either permission is missing and the system asks for a rationale, a dialog is shown on
     * the main thread, and the request is made only if the user taps yes; otherwise the request is
     * made at once. The outcome arrives later in onRequestPermissionsResult, and this method
     * returns true on every path.
     */
    public boolean requestPermission() {
        Log.i("Plugin Voice Message", "start request permission");
        boolean rs = true;
        if ((ContextCompat.checkSelfPermission(getActivity(), WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(getActivity(), RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), RECORD_AUDIO)) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Plugin Voice Message","in popup request");
                        String mess = "Please Grant Permission to send voice message";
                        String title = "Voice message";
                        String yes = "YES";
                        String no = "NO";
                        // The dialog uses Vietnamese text when the default locale's language code
                        // is vi, and English otherwise.
                        if (Locale.getDefault().getLanguage().compareTo("vi")==0){
                            mess = "Cấp quyền cho ứng dụng gửi tin nhắn thoại";
                            title = "Tin nhắn thoại";
                            yes = "Đồng ý";
                            no = "Bỏ qua";
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
                        dialog.setTitle(title);
                        // Not cancelable, so the dialog closes only through one of its two
                        // buttons.
                        dialog.setMessage(mess).setCancelable(false)
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                                                VoicePermissionCode);
                                    }
                                });
                        Log.i("Plugin Voice Message", "request done");
                        AlertDialog aDialog = dialog.create();
                        aDialog.show();
                    }
                });
            } else {
                Log.d("Plugin Voice Message", "request permission failed");
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{WRITE_EXTERNAL_STORAGE, RECORD_AUDIO},
                        VoicePermissionCode);
            }
        } else {
            rs = true;
        }
        return rs;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case VoicePermissionCode: {
                if (grantResults.length > 0) {
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordingPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                break;
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
