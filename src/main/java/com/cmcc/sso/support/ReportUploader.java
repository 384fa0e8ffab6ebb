/*
 * Wraps a JSON array of entries as a ServerRequest built with "LOG" and "upload" and a single
 * "log" field holding the array's text; upload passes the callback to the inherited send.
 */
package com.cmcc.sso.support;

import android.content.Context;

import com.cmcc.sso.auth.ResultCallback;
import com.cmcc.sso.auth.ServerRequest;

import org.json.JSONArray;

/**
 * Sends report entries or crash records to the server's intake.
 */
public final class ReportUploader extends ServerRequest {

    public ReportUploader(Context context, JSONArray entries) {
        super(context, "LOG", "upload", null, null, "log", entries.toString());
    }

    public void upload(ResultCallback callback) {
        send(callback);
    }
}
