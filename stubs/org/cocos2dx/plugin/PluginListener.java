// Stand-in for the cocos2d-x plugin framework's PluginListener (the engine is not rebuilt here).
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onResume();

    void onPause();

    void onDestroy();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
