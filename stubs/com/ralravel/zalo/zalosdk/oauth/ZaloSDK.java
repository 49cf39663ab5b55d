// Stand-in for the Zalo SDK's ZaloSDK (the real SDK can't be had here): login through a screen
// started for result, the logged-in user's data, and the friend list fetched from the stand-in server.
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.Intent;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public enum ZaloSDK {
    Instance;

    public static final String LOGIN_ACTION = "com.ralravel.zalo.zalosdk.LOGIN";
    private static final int REQUEST_CODE = 64725;
    private static final String TAG = "ZaloSDK";

    private OAuthCompleteListener pendingListener;
    private long zaloId;
    private String oauthCode = "";
    private String displayName = "";
    private String deviceId;

    public void authenticate(Activity activity, OAuthCompleteListener listener) {
        Intent intent = new Intent(LOGIN_ACTION);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            listener.onZaloNotInstalled(activity);
            return;
        }
        pendingListener = listener;
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingListener == null) {
            return false;
        }
        OAuthCompleteListener listener = pendingListener;
        pendingListener = null;
        String code = data == null ? null : data.getStringExtra("code");
        if (resultCode == Activity.RESULT_OK && code != null && code.length() > 0 && data.hasExtra("uid")) {
            zaloId = data.getLongExtra("uid", 0);
            oauthCode = code;
            String name = data.getStringExtra("displayName");
            displayName = name == null ? "" : name;
            listener.onGetOAuthComplete(new OauthResponse(zaloId, oauthCode));
        } else {
            int error = data == null ? -1 : data.getIntExtra("error", -1);
            String message = data == null ? null : data.getStringExtra("message");
            listener.onAuthenError(error, message == null ? "login failed" : message);
        }
        return true;
    }

    public void unauthenticate() {
        zaloId = 0;
        oauthCode = "";
        displayName = "";
    }

    public long getZaloId() {
        return zaloId;
    }

    public String getOAuthCode() {
        return oauthCode;
    }

    public String getZaloDisplayname() {
        return displayName;
    }

    public synchronized String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public String getLastestLoginChannel() {
        return zaloId != 0 ? "zalo" : "";
    }

    public void submitAppUserData(String appUserId, String loginChannel, String source,
            String utmSource, ZaloOpenAPICallback callback) {
        Log.i(TAG, "submitAppUserData: user=" + appUserId + ", channel=" + loginChannel
                + ", source=" + source + ", utm=" + utmSource);
    }

    public void getFriendList(final Activity activity, final int offset, final int count,
            final ZaloOpenAPICallback callback) {
        final String code = oauthCode;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET,
                        StringResource.getURL("ZaloFriendList"));
                request.addParams("offset", String.valueOf(offset));
                request.addParams("count", String.valueOf(count));
                request.addParams(StringResource.getString("OAuthCodeParam"), code);
                JSONObject res = request.getJSON();
                if (res == null) {
                    res = new JSONObject();
                    try {
                        res.put("error", -1);
                        res.put("message", "network error");
                    } catch (JSONException ignore) {
                    }
                }
                final JSONObject result = res;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
