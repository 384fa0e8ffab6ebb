/*
 * The server address is read from ServerConfig once, in the constructor, so a change to that
 * setting affects only requests built later. Extra fields arrive as alternating names and values
 * and join the params only when send calls addParams.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Bundle;

import com.cmcc.sso.config.ServerConfig;

import java.util.Map;

/**
 * An AuthRequest that sends the given name/value pairs and hands on every field of the reply,
 * resultCode as a number.
 */
public class ServerRequest extends AuthRequest {
    private final String[] pairs;

    public ServerRequest(Context context, String type, String action, String appid,
            String traceId, String... pairs) {
        super(context, type, ServerConfig.getRequestUrl(context), action, appid, traceId);
        this.pairs = pairs;
    }

    @Override
    protected final void addParams() {
        // Entries are read two at a time, and an odd trailing name is ignored; ("a","1","b") adds
        // only a=1.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            params.put(pairs[i], pairs[i + 1]);
    }

    @Override
    protected final void handleResult(Map map) {
        // A reply without resultCode gives 102222, and so does an empty or unparseable body.
        if (!map.containsKey("resultCode")) {
            notifyError(102222);
            return;
        }
        Bundle bundle = new Bundle();
        for (Object name : map.keySet())
            bundle.putString((String) name, (String) map.get(name));
        // This overwrites the string copy made in the loop, so callers can read resultCode with
        // getInt.
        bundle.putInt("resultCode", Integer.parseInt((String) map.get("resultCode")));
        if (callback != null)
            callback.onResult(bundle);
    }

    @Override
    protected final boolean verifyResponse(String encryptstr, String token, long tsExpires,
            String custom, long sign, String sourceId, String sqn) {
        return false;
    }
}
