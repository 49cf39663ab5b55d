package org.cocos2dx.plugin;

import android.os.Bundle;

/**
 * Keeps the activity's saved state for the next UserGoogle and passes state saving on to the
 * current one.
 */
public class GoogleWrapper {
    public static Bundle savedInstanceState;
    private static UserGoogle userGoogle;

    public static void setUserGoogle(UserGoogle user) {
        userGoogle = user;
    }

    public static void onSaveInstanceState(Bundle outState) {
        if (userGoogle != null) {
            userGoogle.onSaveInstanceState(outState);
        }
    }
}
