// Stand-in for the cocos2d-x plugin framework's InterfaceUser (the engine is not rebuilt here).
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceUser {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void login();

    void logout();

    boolean isLogined();

    String getSessionID();

    void setDebugMode(boolean debug);

    String getPluginVersion();

    String getSDKVersion();
}
