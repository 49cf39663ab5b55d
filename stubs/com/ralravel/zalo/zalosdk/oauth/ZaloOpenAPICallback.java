// Stand-in for the Zalo SDK's ZaloOpenAPICallback (the real SDK can't be had here): receives an
// open-API result.
package com.ralravel.zalo.zalosdk.oauth;

import org.json.JSONObject;

public interface ZaloOpenAPICallback {
    void onResult(JSONObject result);
}
