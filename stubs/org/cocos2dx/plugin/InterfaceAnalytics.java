// Stand-in for the cocos2d-x plugin framework's InterfaceAnalytics (the engine is not rebuilt here).
package org.cocos2dx.plugin;

import java.util.Hashtable;

public interface InterfaceAnalytics {
    void startSession(String appKey);

    void stopSession();

    void setSessionContinueMillis(int millis);

    void setCaptureUncaughtException(boolean isEnabled);

    void setDebugMode(boolean debug);

    void logError(String errorId, String message);

    void logEvent(String eventId);

    void logEvent(String eventId, Hashtable<String, String> paramMap);

    void logTimedEventBegin(String eventId);

    void logTimedEventEnd(String eventId);

    String getSDKVersion();

    String getPluginVersion();
}
