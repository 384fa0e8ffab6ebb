/*
 * Builds a GBA/token ServerRequest that carries btid, ksnaf and issipapp. fetch only sends it, so
 * the reply reaches the callback as ServerRequest copies it.
 */
package com.cmcc.sso.auth;

import android.content.Context;

/**
 * Trades a GBA bootstrap's btid and ksnaf for the user's KS at the server.
 */
public final class TokenFetcher extends ServerRequest {

    public TokenFetcher(Context context, String btid, String ksnaf, String appid, String issipapp,
            String traceId) {
        super(context, "GBA", "token", appid, traceId, "btid", btid, "ksnaf", ksnaf, "issipapp",
                issipapp);
    }

    public void fetch(ResultCallback callback) {
        send(callback);
    }
}
