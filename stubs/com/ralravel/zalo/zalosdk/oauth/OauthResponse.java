// Stand-in for the Zalo SDK's OauthResponse (the real SDK can't be had here): the user id and
// OAuth code of a completed login.
package com.ralravel.zalo.zalosdk.oauth;

public class OauthResponse {
    private final long uId;
    private final String oauthCode;

    public OauthResponse(long uId, String oauthCode) {
        this.uId = uId;
        this.oauthCode = oauthCode;
    }

    public long getuId() {
        return uId;
    }

    public String getOauthCode() {
        return oauthCode;
    }

    @Override
    public String toString() {
        return "OauthResponse{uId=" + uId + ", oauthCode=" + oauthCode + "}";
    }
}
