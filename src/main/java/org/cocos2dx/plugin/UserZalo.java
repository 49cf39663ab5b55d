/*
 * Adapts Zalo SDK OAuth login to the plugin user interface. Both login overloads start
 * ZaloSDK.Instance.authenticate on the main thread with one shared LoginListener, whose callbacks
 * store the user id and OAuth code and report through onLoginResult as JSON holding userId,
 * displayName and oauthCode. isProcessing marks a login still waiting for a result, so
 * onActivityResult can report status 3 when the SDK's activity returns OK and the listener has not
 * yet reported. Friend lists are forwarded as a "ZaloFriendList" event, and sendMessage posts the
 * app id, a secret and the OAuth code to a token endpoint on a background task.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.OauthResponse;
import com.ralravel.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserZalo implements InterfaceUser, PluginListener {

    private static final String LOG_TAG = "UserZalo";

    private static final String URL_ZALO_UPLOAD_IMAGE = "http://openapi.zaloapp.com/upload";
    /**
     * sendMessage uses this address unless the system property zalo.accessTokenUrl is set.
     */
    private static final String URL_ZALO_ACESSTOKEN = "https://oauth.zaloapp.com/v2/access_token";

    /**
     * onActivityResult compares a returning activity's request code against this to recognise the
     * login's activity.
     */
    private static final Integer ZALO_REQUEST_CODE = 64725;

    private static Activity mContext = null;
    private static InterfaceUser mAdapter = null;
    private static boolean bDebug = true;
    private static boolean isLoggedIn = false;
    private static String userIdStr = "";
    /**
     * Holds the OAuth code from the last successful login, which getAccessToken returns; it is a
     * code, not an access token.
     */
    private String authCode = "";

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public String getUserID() {
        return userIdStr;
    }

    public UserZalo(Context context) {
        mContext = (Activity) context;
        mAdapter = this;
        PluginWrapper.addListener(this);

    }

    /**
     * One listener is shared by both login overloads, so concurrent logins report through the same
     * callbacks.
     */
    private LoginListener listener = new LoginListener();
    /**
     * Raised by each login call and cleared by onLoginResult; onRequestAccountProtect does not
     * clear it.
     */
    private boolean isProcessing = false;

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("not supported in Facebook pluign");
    }

    @Override
    public void login() {
        // Set before posting, so a result arriving before the runnable runs still sees a login in
        // progress.
        isProcessing = true;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.authenticate(mContext, listener);
            }
        });
    }

    public void login(String ads) {
        isProcessing = true;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.authenticate(mContext, listener);
            }
        });
    }

    @Override
    public void logout() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Clears only the local flag, which is all isLogined reads; unauthenticate is left
                // to the SDK.
                isLoggedIn = false;
                ZaloSDK.Instance.unauthenticate();
            }
        });
    }

    public void sendMessage(final String zaloSecret, final String listFriends) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                HttpRequestGetAccessToken task = new HttpRequestGetAccessToken();
                // Argument order must match the indices read in doInBackground: URL, app id,
                // secret, then OAuth code.
                task.execute(System.getProperty("zalo.accessTokenUrl", URL_ZALO_ACESSTOKEN),
                        String.valueOf(ZaloSDK.Instance.getZaloId()),
                        zaloSecret,
                        ZaloSDK.Instance.getOAuthCode());
            }
        });
    }

    /**
     * Static nested, so the task keeps no reference to the plugin or its activity.
     */
    private static class HttpRequestGetAccessToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String ret = null;
            String url = params[0];
            String app_id = params[1];
            String app_secret = params[2];
            String code = params[3];
            try {
                URL url1 = new URL(url);
                HttpURLConnection con = (HttpURLConnection) url1.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                con.connect();

                // The three writes on one output stream form a single form-encoded body; the
                // values are concatenated without URL encoding.
                con.getOutputStream().write(("app_id=" + app_id).getBytes());
                con.getOutputStream().write(("&app_secret=" + app_secret).getBytes());
                con.getOutputStream().write(("&code=" + code).getBytes());

                InputStream is = con.getInputStream();

                // The response is read in 1024-byte chunks until read returns -1, and each chunk
                // is decoded on its own.
                byte[] b1 = new byte[1024];
                StringBuffer buffer = new StringBuffer();

                int read;
                while ((read = is.read(b1)) != -1)
                    buffer.append(new String(b1, 0, read));

                con.disconnect();
                ret = buffer.toString();
                Log.i("HAAAAAAAAAAAAA", ret);
                // Keeps the text before the first brace close, excluding it; a body of {"a":1}
                // yields {"a":1.
                if (ret.contains("}")) {
                    String json = ret.substring(0, ret.indexOf("}"));
                    Log.i("HAAAAAAAAAAAAA", json);
                }
            } catch (Throwable t) {

            }
            return null;
        }
    }

    @Override
    public boolean isLogined() {
        // True only after onGetOAuthComplete and false again after logout; failed logins leave it
        // unchanged.
        return isLoggedIn;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    @Override
    public String getSessionID() {
        return "";
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    public void setSDKVersion(String version) {
    }

    public String getAccessToken() {
        return authCode;
    }

    public String getPermissionList() {
        return "";
    }


    public void request(JSONObject info) {
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
            }


        });
    }

    public void requestFriendList(final String data) {
        PluginWrapper.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                // data must hold integer "position" and "count", such as
                // {"position":0,"count":50}; a missing or non-integer field throws, the exception
                // is printed and no event is sent.
                try {
                    JSONObject jsonData = new JSONObject(data);
                    int position = jsonData.getInt("position");
                    int count = jsonData.getInt("count");
                    LogD("requestFriendList: " + position + ", " + count );
                    ZaloSDK.Instance.getFriendList(mContext, position, count, new ZaloOpenAPICallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            LogD(result.toString());
                            // The SDK's result goes to the native side unchanged, under the event
                            // name "ZaloFriendList".
                            PluginWrapper.sendEvent("ZaloFriendList", result);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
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

    /**
     * Each terminal callback reports once through onLoginResult: errors and an out-of-date app
     * give 1, a missing app gives 3 and success gives 0. Account protection reports nothing, so
     * the login stays marked in progress.
     */
    private class LoginListener extends OAuthCompleteListener {

        @Override
        public void onAuthenError(int errorCode, String message) {
            LogD("onAuthenError: " + errorCode + ", " + message);
            onLoginResult(1, "", "", "");
            // The base handler runs after the result is reported.
            super.onAuthenError(errorCode, message);
        }

        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            LogD("onGetOAuthComplete: " + response.toString());
            userIdStr = String.valueOf(response.getuId());
            authCode = response.getOauthCode();
            isLoggedIn = true;
            // The SDK's display name is read at report time; the user id and code come from the
            // response.
            onLoginResult(0, authCode, userIdStr, ZaloSDK.Instance.getZaloDisplayname());
            // App user data is submitted only after the result has been sent.
            ZaloSDK.Instance.submitAppUserData("" + ZaloSDK.Instance.getZaloId(), ZaloSDK.Instance.getLastestLoginChannel(), "zalo", "appUTMSource", null);
            super.onGetOAuthComplete(response);
        }

        @Override
        public void onZaloNotInstalled(Context ctx) {
            super.onZaloNotInstalled(ctx);
            LogD("onZaloNotInstalled");
            onLoginResult(3, "", "", "");
        }

        @Override
        public void onZaloOutOfDate(Context ctx) {
            super.onZaloOutOfDate(ctx);
            LogD("onZaloOutOfDate");
            onLoginResult(1, "", "", "");
        }

        @Override
        public void onRequestAccountProtect(int errorCode, String errorMsg) {
            super.onRequestAccountProtect(errorCode, errorMsg);
            LogD("onRequestAccountProtect" + errorCode +", "+ errorMsg);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
    }


    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        // The SDK handles the result first, so its listener can report and clear isProcessing
        // before the check below.
        boolean result = ZaloSDK.Instance.onActivityResult(mContext, requestCode, resultCode, data);

        // A result of Activity.RESULT_OK on Zalo's request code while a login is still marked
        // in progress is reported as 3. When the listener has already reported, isProcessing is
        // false and this is skipped.
        if(isProcessing && requestCode == ZALO_REQUEST_CODE && resultCode == Activity.RESULT_OK ){
            onLoginResult(3, "", "", "");
        }
        return result;
    }

    /**
     * Clears isProcessing before reporting. Failures pass empty strings, so the JSON still has all
     * three keys. A JSONException is only printed, and the partly filled object is sent anyway.
     */
    private void onLoginResult(int resultCode, String oauthCode, String userId, String displayName){
        isProcessing = false;
        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("displayName", displayName);
            obj.put("oauthCode", oauthCode);
        }catch (JSONException e){
            e.printStackTrace();
        }
        UserWrapper.onActionResult(mAdapter, resultCode, obj.toString());
    }

    private native void nativeRequestCallback(int requestId, String result, int status);
}
