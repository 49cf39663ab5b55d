/*
 * Checks UserGoogle's sign-in against Robolectric's AccountManager. It covers the GET_ACCOUNTS
 * request with code 1302, fetching the token for the profile scope, the chooser or consent screens
 * started with code 100001, and logout. Results are read from the UserWrapper log, where 0 with a
 * token means success, 1 failure and 2 logout. The last test removes the plugin as a listener and
 * recreates the activity in the middle of sign-in, and expects a new UserGoogle on
 * AppActivity.instance to finish it.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import gsn.game.zingplaynew.AppActivity;
import gsn.game.zingplaynew.Host;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserGoogleTest {
    /**
     * A token must be stored under this exact scope string for login to find it.
     */
    static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    Application app = RuntimeEnvironment.getApplication();
    AccountManager am = AccountManager.get(app);
    Account acc = new Account("a@b.c", "com.google");
    AppActivity activity;
    UserGoogle user;

    @Before
    public void start() throws Exception {
        activity = Host.start();
        user = new UserGoogle(activity);
    }

    /** The device's part: a Google account with a token for the profile scope. */
    void addAccount() {
        shadowOf(am).addAccount(acc);
        am.setAuthToken(acc, SCOPE, "tok");
        // The id user data is what getUserID is expected to return.
        am.setUserData(acc, "id", "12345");
    }

    void answer(int grant) {
        // 1302 is the code UserGoogle asks for GET_ACCOUNTS with; it is checked before the answer
        // is given.
        assertEquals(1302, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow as well keeps later permission checks in line with the
            // dialog's answer.
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        }
        // Delivers the dialog's answer to the activity, the way Android would after the user
        // chooses.
        activity.onRequestPermissionsResult(1302, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{grant});
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginAsksPermissionThenGivesTokenAndLogoutSignsOut() throws Exception {
        addAccount();
        idle();
        // With an account present, isLogined is true even before login is called.
        assertTrue(user.isLogined());
        user.login();
        answer(PackageManager.PERMISSION_GRANTED);
        Host.awaitLog("UserWrapper", "UserGoogle 0 tok");
        assertEquals("12345", user.getUserID());
        assertTrue(user.isLogined());

        user.logout();
        idle();
        assertFalse(user.isLogined());
        Host.awaitLog("UserWrapper", "UserGoogle 2");
        // A new token shows that the second login fetches again instead of reusing tok.
        am.setAuthToken(acc, SCOPE, "tok2");
        user.login();
        idle();
        // After logout, login goes through an intent-sender request with code 100001, not the
        // permission prompt.
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Host.result(activity, 100001, Activity.RESULT_OK, null);
        Host.awaitLog("UserWrapper", "UserGoogle 0 tok2");
        assertTrue(user.isLogined());
    }

    @Test
    public void tokenWithoutConsentAsksTheUserThenGivesToken() throws Exception {
        // No token is set, so the authenticator has to ask the user for consent first.
        shadowOf(am).addAuthenticator("com.google");
        shadowOf(am).addAccount(acc);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        user.login();
        // Polls until the consent activity has been started.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        assertEquals(100001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Nothing reaches the engine while consent is pending.
        assertTrue(Host.logs("UserWrapper").isEmpty());
        am.setAuthToken(acc, SCOPE, "tok");
        Host.result(activity, 100001, Activity.RESULT_OK, null);
        Host.awaitLog("UserWrapper", "UserGoogle 0 tok");
    }

    @Test
    public void deniedPermissionGivesOne() throws Exception {
        addAccount();
        user.login();
        // A denied permission ends login with code 1.
        answer(PackageManager.PERMISSION_DENIED);
        Host.awaitLog("UserWrapper", "UserGoogle 1");
    }

    @Test
    public void withoutAccountTheChooserIsStartedAndItsCancelGivesOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        user.login();
        idle();
        assertEquals(100001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Cancelling the chooser gives 1 and leaves the user logged out.
        Host.result(activity, 100001, Activity.RESULT_CANCELED, null);
        Host.awaitLog("UserWrapper", "UserGoogle 1");
        assertFalse(user.isLogined());
    }

    @Test
    public void signInInterruptedByRecreationGoesOnInTheNextPlugin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        user.login();
        idle();
        addAccount();
        // With the old plugin removed, the token must come through the new one.
        PluginWrapper.removeListener(user);
        activity.recreate();
        idle();
        // The account added after login began is picked up by the plugin made for the new
        // activity.
        new UserGoogle(AppActivity.instance);
        Host.awaitLog("UserWrapper", "UserGoogle 0 tok");
    }
}
