/*
 * Reads the server address from ConfigStore on every call and returns null while "serverUrl" is
 * not set.
 */
package com.cmcc.sso.config;

import android.content.Context;

import com.cmcc.sso.support.ConfigStore;

/**
 * The authentication server's address comes from the "serverUrl" setting; none is built in.
 */
public final class ServerConfig {
    public static final String SERVER_URL = "serverUrl";

    public static String getRequestUrl(Context context) {
        return ConfigStore.getString(context, SERVER_URL, null);
    }
}
