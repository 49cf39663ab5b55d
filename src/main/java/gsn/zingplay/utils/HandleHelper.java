package gsn.zingplay.utils;

import android.util.Log;

import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a message to the game's scripts as an engine event named by key.
 */
public class HandleHelper {
    public static void stopHandler(String key, String data) {
        try {
            PluginWrapper.sendEvent(key, new JSONObject(data));
        } catch (JSONException e) {
            Log.e("HandleHelper", "not JSON for " + key + ": " + data, e);
        }
    }
}
