/*
 * Bridges Google sign-in to the plugin layer by building a GoogleApiClient with the Plus API and
 * the profile scope, connecting it at construction, and turning a login request into an OAuth
 * access token reported through UserWrapper.onActionResult. login first secures the GET_ACCOUNTS
 * runtime permission, then sets mSignInClicked and reconnects; onConnected sees that flag and
 * calls requestGetToken, which hands this instance to a GetTokenTask, and onGetToken turns a token
 * or null into the result. A connection failure during a user-started login opens the Play
 * services resolution, which comes back through onActivityResult on REQUEST_CODE_SIGN_IN. The
 * sign-in flags survive activity recreation through onSaveInstanceState and restoreState.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.plugin.util.GetTokenTask;
import org.json.JSONObject;

/**
 * One instance registers itself as an activity listener and as the static mAdapter that results
 * are reported against. mContext, mAdapter and userIdStr are static, so constructing a second
 * instance replaces the activity and adapter that earlier instances use.
 */
public class UserGoogle implements InterfaceUser, PluginListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ServerAuthCodeCallbacks {
    private native void nativeRequestCallback(int requestId, String result, int status);
    private static final String LOG_TAG = "UserGoogle";

    /**
     * Cast from the constructor's Context, so the plugin must be created with an Activity; any
     * other Context throws ClassCastException there.
     */
    private static Activity mContext = null;
    private static InterfaceUser mAdapter = null;
    private static boolean bDebug = true;
    private static boolean isLoggedIn = false;
    /**
     * Set by onGetToken to the Plus person id, or to the literal string "null" when that lookup
     * throws; stays empty until a token arrives.
     */
    private static String userIdStr = "";
    private String SCOPES = "profile";
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Overwritten by every onGetToken call, including with null when the token fetch fails.
     */
    public String lastAccessToken = null;

    /**
     * Raised only by restoreState from a saved bundle, read by onCheckServerAuthorization and
     * cleared by onUploadServerAuthCode.
     */
    private AtomicBoolean mServerAuthCodeRequired = new AtomicBoolean(false);
    private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";
    private static final String KEY_SIGN_IN_CLICKED = "signInClicked";
    private static final String KEY_INTENT_IN_PROGRESS = "intentInProgress";
    /**
     * True from a user-started login until the next onConnected or a failed resolution; it decides
     * whether onConnected fetches a token and whether onConnectionFailed shows any UI.
     */
    private boolean mSignInClicked;
    /**
     * True while a resolution activity is open, so onConnectionFailed does not start a second one
     * on top of it.
     */
    private boolean mIntentInProgress;
    public static final int REQUEST_CODE_SIGN_IN = 100001;
    private static final int REQUEST_CODE_ERROR_DIALOG = 100002;

    public static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    public static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public String getUserID() {
        return userIdStr;
    }

    public Activity getActivity() {
        return this.mContext;
    }

    /**
     * restoreState runs before connect, so the restored sign-in flags are already in place when
     * the connection callbacks arrive.
     */
    public UserGoogle(Context context) {
        mContext = (Activity) context;
        mAdapter = this;
        GoogleWrapper.setUserGoogle(this);
        PluginWrapper.addListener(this);

        mGoogleApiClient = buildGoogleApiClient(true);
        restoreState(GoogleWrapper.savedInstanceState);
        mGoogleApiClient.connect();
    }

    /**
     * With no bundle only the server-code flag is reset; mSignInClicked and mIntentInProgress keep
     * their current values, which are false for a fresh instance.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            mServerAuthCodeRequired.set(false);
        } else {
            mServerAuthCodeRequired.set(
                    savedInstanceState.getBoolean(KEY_NEW_CODE_REQUIRED, false));
            mSignInClicked = savedInstanceState.getBoolean(KEY_SIGN_IN_CLICKED, false);
            mIntentInProgress = savedInstanceState.getBoolean(KEY_INTENT_IN_PROGRESS, false);
        }
    }

    /**
     * With useProfileScope false the client gets no API or scope at all; the constructor always
     * passes true, and requestGetToken and onGetToken need Plus.API.
     */
    private GoogleApiClient buildGoogleApiClient(boolean useProfileScope) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);
        if (useProfileScope) {
            builder.addApi(Plus.API).addScope(new Scope(SCOPES));
        }

        return builder.build();
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void login() {
        // Login only proceeds once GET_ACCOUNTS is granted; otherwise the permission request's
        // answer arrives in onRequestPermissionsResult, which restarts the same sign-in steps.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user has refused before, so a dialog
            // explains the request first; only its positive button actually requests the
            // permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String mess = "Allow application to access your contacts.This allows it to login Google Acount!";
                        String title = "Login Google";
                        String yes = "YES";
                        String no = "NO";
                        // A device language of "vi" swaps all four strings for Vietnamese text;
                        // every other language keeps the English defaults.
                        if (Locale.getDefault().getLanguage().compareTo("vi") == 0) {
                            mess = "Cấp quyền cho phép Bida truy cập vào danh bạ của bạn để đăng nhập Google thành công!";
                            title = "Tài khoản Google";
                            yes = "Đồng ý";
                            no = "Bỏ qua";
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(UserGoogle.mContext, android.R.style.Theme_Material_Dialog_Alert);
                        dialog.setTitle(title);
                        dialog.setMessage(mess)
                                .setCancelable(false)
                                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Declining ends the login attempt with status 1, since no
                                        // permission request is made and nothing else would
                                        // report.
                                        UserWrapper.onActionResult(mAdapter, 1, "");
                                    }
                                })
                                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The code 1302 must match the case in
                                        // onRequestPermissionsResult, or the answer is silently
                                        // ignored.
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.GET_ACCOUNTS},
                                                1302);

                                    }
                                });
                        AlertDialog aDialog = dialog.create();
                        aDialog.show();
                    }
                });

            } else {
                // No rationale is needed, so the permission is requested straight away.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        1302);
            }
        } else {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LogD("Start login google!");
                    // The flag makes onConnected fetch a token; reconnect() makes it run even when
                    // the constructor's connect already succeeded, where connect() does nothing.
                    mSignInClicked = true;
                    mGoogleApiClient.reconnect();
                }
            });
        }
    }

    @Override
    public void logout() {
        // Does nothing while disconnected. clearDefaultAccountAndReconnect drops the chosen
        // account, so the next sign-in has to choose again.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient.isConnected()) {
                    LogD("Logout!");
                    isLoggedIn = false;
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                }
            }
        });
    }

    @Override
    public boolean isLogined() {
        // Reflects the client's connection rather than the isLoggedIn field, so logout's reconnect
        // can make it true again.
        return mGoogleApiClient.isConnected();
    }

    public boolean isLoggedIn() {
        return mGoogleApiClient.isConnected();
    }

    @Override
    public String getSessionID() {
        return null;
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
      return "";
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

    public void activateApp() {
    }


    @Override
    public void onResume() {
        // Runs on every resume; with mSignInClicked false the resulting onConnected fetches no
        // token.
        mGoogleApiClient.reconnect();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
    }

    /**
     * Any failure to start, such as no connected account, is reported as failure (1).
     */
    private void requestGetToken() {
        try {
            // Needs a client connected with Plus.API; when it is not connected this throws and the
            // catch reports failure.
            String accName = Plus.AccountApi.getAccountName(mGoogleApiClient);
            String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
            GetTokenTask tokenTask = new GetTokenTask(this, accName, scopes);
            tokenTask.execute();
        } catch (Exception e) {
            UserWrapper.onActionResult(mAdapter, 1, "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial and
        // reports status 1.
        boolean hasGet = false;
        switch (requestCode) {
            case 1302: {
                try {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        hasGet = true;
                    }
                    if (!hasGet) {
                        UserWrapper.onActionResult(mAdapter, 1, "");
                    } else {
                        PluginWrapper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                LogD("Start login google!");
                                // Same steps as the granted branch of login: the flag plus
                                // reconnect make onConnected fetch the token.
                                mSignInClicked = true;
                                mGoogleApiClient.reconnect();
                            }
                        });
                    }
                } catch (Exception e) {
                    UserWrapper.onActionResult(mAdapter, 1, "");
                }
                return;
            }

        }
    }

    /**
     * The host must forward this call; the keys match those read by restoreState, and a null
     * bundle saves nothing.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (null != outState) {
            outState.putBoolean(KEY_NEW_CODE_REQUIRED,
                    mServerAuthCodeRequired.get());
            outState.putBoolean(KEY_SIGN_IN_CLICKED, mSignInClicked);
            outState.putBoolean(KEY_INTENT_IN_PROGRESS, mIntentInProgress);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // The resolution activity (or the token's consent screen, started by GetTokenTask) has
            // returned, so another resolution may start; failures clear mSignInClicked so later
            // background connects stay silent.
            mIntentInProgress = false;
            // When already connected the token is fetched directly; otherwise reconnect leads to
            // onConnected, which fetches it because mSignInClicked is still true.
            if (resultCode == mContext.RESULT_OK) {
                if (!mGoogleApiClient.isConnected()) {
                    LogD("Previous resolution completed successfully, try connecting again");
                    mGoogleApiClient.reconnect();
                } else {
                    requestGetToken();
                }
            } else {
                mSignInClicked = false;
                // Cancelled and any other non-OK result both report status 1.
                if (resultCode == Activity.RESULT_CANCELED) {
                    UserWrapper.onActionResult(mAdapter, 1, "");
                } else
                    UserWrapper.onActionResult(mAdapter, 1, "");
            }
        }

        // Returns true for every request code, not only REQUEST_CODE_SIGN_IN.
        return true;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mIntentInProgress = false;
        // The flag is cleared after the fetch starts, so later reconnects, such as the one in
        // onResume, do not fetch another token.
        if (mSignInClicked) {
            requestGetToken();

            mSignInClicked = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reports status 1 even when no login is pending.
        UserWrapper.onActionResult(mAdapter, 1, "");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // UI appears only for a user-started login with no resolution already open. Any other
        // failure, such as the constructor's first connect failing before login, is reported as
        // status 2.
        if (!mIntentInProgress && mSignInClicked) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(mContext, REQUEST_CODE_SIGN_IN);
                    // Set only after the resolution starts; a SendIntentException leaves it false
                    // and retries the connection instead.
                    mIntentInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    mIntentInProgress = false;
                    Log.w(LOG_TAG, "Error sending the resolution Intent, connect() again.");
                    mGoogleApiClient.connect();
                }
            } else {
                // With no resolution possible the login fails with status 1, and the Play services
                // error dialog is shown on the main thread.
                UserWrapper.onActionResult(mAdapter, 1, "");
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        GoogleApiAvailability.getInstance().showErrorDialogFragment(UserGoogle.this.mContext,
                                connectionResult.getErrorCode(), REQUEST_CODE_ERROR_DIALOG);
                    }
                });
            }
        } else {
            UserWrapper.onActionResult(mAdapter, 2, "");
        }
    }


    @Override
    public GoogleApiClient.ServerAuthCodeCallbacks.CheckResult onCheckServerAuthorization(String idToken,
                                                                                          Set<Scope> scopeSet) {
        CheckResult result;
        // While a server code is wanted, the profile scope is asked for; otherwise the check
        // reports that no server authorization is needed.
        if (mServerAuthCodeRequired.get()) {
            Set<Scope> scopes = new HashSet<Scope>();
            scopes.add(new Scope(SCOPES));
            result = CheckResult.newAuthRequiredResult(scopes);
        } else {
            result = CheckResult.newAuthNotRequiredResult();
        }
        return result;
    }

    @Override
    public boolean onUploadServerAuthCode(String serverAuthCode, String idToken) {
        // Receiving a code clears the flag, so the next check returns the not-required result.
        mServerAuthCodeRequired.set(false);
        return false;
    }

    public void onGetToken(String token) {
        LogD("onGetToken: " + (token != null ? "received" : "null"));
        lastAccessToken = token;
        // On success the payload is the token itself; on null the payload is empty and the status
        // is 1.
        if (token != null) {
            try {
                userIdStr = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient).getId();
            } catch (Exception e) {
                userIdStr = "null";
            }
            UserWrapper.onActionResult(mAdapter, 0, token);
        } else {
            UserWrapper.onActionResult(mAdapter, 1, "");
        }
    }
}
