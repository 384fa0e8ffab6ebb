/*
 * Base class for one HTTP round trip to the authentication server. The constructor fills the
 * shared params map with type, action, appid and traceid. send then lets the subclass add its own
 * fields, POSTs them form-encoded, reads the whole reply as UTF-8, parses it into a map and passes
 * that map to handleResult. Connection failures never reach handleResult; they reach the callback
 * as resultCode 102102. send is synchronous and blocks the calling thread for up to two timeouts.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.support.SsoLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One call to the authentication server: the type, action, ids and params go out form-encoded in
 * a POST to the server address; the reply is form-encoded too, and handleResult reads it.
 */
public abstract class AuthRequest {
    /**
     * Milliseconds, used for both the connect and the read timeout, so a silent server can block
     * send for about 30 seconds in all.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Null values may be stored here, but encode skips them, so a null appid or traceid is simply
     * not sent.
     */
    protected final Map<String, String> params = new HashMap<String, String>();
    /**
     * send sets this before anything else so that handleResult and notifyError can reach it; while
     * it is null, results are dropped.
     */
    protected ResultCallback callback = null;
    private final String url;

    public AuthRequest(Context context, String type, String url, String action, String appid,
            String traceId) {
        this.url = url;
        params.put("type", type);
        params.put("action", action);
        params.put("appid", appid);
        params.put("traceid", traceId);
    }

    protected abstract void addParams();

    protected abstract void handleResult(Map map);

    protected abstract boolean verifyResponse(String encryptstr, String token, long tsExpires,
            String custom, long sign, String sourceId, String sqn);

    /** Sends the request; the reply, or 102102 for a failed connection, goes to callback. */
    public final void send(ResultCallback callback) {
        this.callback = callback;
        // Subclass fields are added after the constructor's, so a subclass pair with a name such
        // as type or action overwrites that field.
        addParams();
        String reply;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            // With doOutput set, asking for the output stream makes this a POST, and the body is
            // complete before getInputStream sends the request.
            OutputStream out = connection.getOutputStream();
            out.write(encode(params).getBytes("UTF-8"));
            out.close();
            in = connection.getInputStream();
            reply = new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            SsoLog.error("request " + params.get("type") + "/" + params.get("action") + " failed: " + e);
            notifyError(102102);
            return;
        } finally {
            ErrorMessages.close(in);
            if (connection != null)
                connection.disconnect();
        }
        // This runs after the connection is closed and outside the try, so an exception thrown by
        // handleResult is not turned into 102102.
        handleResult(parseResult(reply));
    }

    /**
     * Delivers a Bundle that holds only resultCode; when no callback is set, the code is lost.
     */
    protected void notifyError(int resultCode) {
        if (callback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("resultCode", resultCode);
            callback.onResult(bundle);
        }
    }

    /** Reads "name=value&amp;..." with URL-encoded names and values. */
    protected Map<String, String> parseResult(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null)
            return map;
        try {
            // Example: "resultCode=103000&ks=a%2Bb" gives resultCode -> 103000 and ks -> a+b.
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name (eq is 0) are skipped, and a repeated
                // name keeps its last value.
                if (eq > 0)
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            SsoLog.error("bad reply: " + e);
        }
        return map;
    }

    /**
     * The field order follows HashMap iteration and is not fixed. Each name and value is
     * URL-encoded as UTF-8, so a=1 2 becomes a=1+2.
     */
    private static String encode(Map<String, String> fields) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null)
                continue;
            if (builder.length() > 0)
                builder.append('&');
            builder.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
