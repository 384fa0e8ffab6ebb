/*
 * Per-user login bookkeeping in ConfigStore, with each key made of a prefix plus the username;
 * passids are also cached in a static map. The passid methods are synchronized so that the cache
 * and the store change together across threads. The other methods write straight to ConfigStore.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.support.ConfigStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Each user's passid (cached in memory), login time and login state, kept in the settings.
 */
public final class LoginStateStore {
    private static final Map<String, String> passIds = new HashMap<String, String>();

    public static synchronized String getPassId(Context context, String username) {
        // On a cache miss the stored value is used, and it is cached only when present, so an
        // absent passid is looked up in the store again each time.
        String passId = passIds.get(username);
        if (passId == null) {
            passId = ConfigStore.getString(context, "passid_" + username, null);
            if (passId != null)
                passIds.put(username, passId);
        }
        return passId;
    }

    public static synchronized void savePassId(Context context, String username, String passId) {
        passIds.put(username, passId);
        ConfigStore.putString(context, "passid_" + username, passId);
    }

    public static void saveLoginTime(Context context, String username, long time) {
        ConfigStore.putLong(context, "logintime_" + username, time);
    }

    public static void markLoggedIn(Context context, String username) {
        ConfigStore.putBoolean(context, "loggedin_" + username, true);
    }

    public static void clearLoginState(Context context, String username) {
        // Clearing resets the flag and sets the time to 0, but the passid stays in the cache and
        // in the store.
        ConfigStore.putBoolean(context, "loggedin_" + username, false);
        ConfigStore.putLong(context, "logintime_" + username, 0);
    }

    /**
     * Only the memory cache is emptied; the next getPassId reloads each value from ConfigStore.
     */
    public static synchronized void clearCache() {
        passIds.clear();
    }
}
