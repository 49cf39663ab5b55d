// Stand-in for the Zalo SDK's HttpClientRequest (the real SDK can't be had here): a GET or form POST
// with java.net.HttpURLConnection whose answer is read as JSON.
package com.ralravel.zalo.zalosdk.core.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HttpClientRequest {
    private static final String TAG = "HttpClientRequest";
    private static final int TIMEOUT_MS = 10000;

    public enum Type {
        GET, POST
    }

    private final Type type;
    private final String url;
    private final List<String[]> params = new ArrayList<String[]>();

    public HttpClientRequest(Type type, String url) {
        this.type = type;
        this.url = url;
    }

    public void addParams(String key, String value) {
        params.add(new String[] {key, value});
    }

    public JSONObject getJSON() {
        HttpURLConnection con = null;
        try {
            String query = encodeParams();
            String target = url;
            if (type == Type.GET && query.length() > 0) {
                if (target.indexOf('?') < 0) {
                    target += "?";
                } else if (!target.endsWith("?") && !target.endsWith("&")) {
                    target += "&";
                }
                target += query;
            }
            con = (HttpURLConnection) new URL(target).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod(type.name());
            if (type == Type.POST) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = con.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "request to " + url + " failed: " + e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private String encodeParams() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String[] param : params) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1] == null ? "" : param[1], "UTF-8"));
        }
        return sb.toString();
    }
}
