/*
 * Keeps report entries as one JSON array text in ConfigStore under a single key, and answers
 * whether an upload may go now. An uploader reads the array with getLogs, sends it, then calls
 * dropLogs with the number it sent, so entries saved meanwhile by saveLog survive at the tail. The
 * three are synchronized on the class, so their read-modify-write steps do not interleave within
 * one process.
 */
package com.cmcc.sso.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network state, and the saved report entries with the upload policy that governs them.
 */
public final class NetworkUtil {
    private static final String REPORT_LOGS = "reportLogs";
    /** The server's upload policy: whether entries may be uploaded, and when it was last asked. */
    public static final String UPLOAD_ALLOWED = "uploadAllowed";
    public static final String UPLOAD_CONFIG_TIME = "uploadConfigTime";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long CONFIG_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The saved report entries, oldest first. */
    public static synchronized JSONArray getLogs(Context context) {
        try {
            return new JSONArray(ConfigStore.getString(context, REPORT_LOGS, "[]"));
        } catch (JSONException e) {
            SsoLog.error("saved report entries unreadable: " + e);
            return new JSONArray();
        }
    }

    /** Adds the bundle's report entry ("log") to the saved ones. */
    public static synchronized void saveLog(Context context, Bundle bundle) {
        try {
            JSONArray logs = getLogs(context);
            // Text that is not a JSON object throws JSONException, so the entry is logged and
            // dropped, and the saved array is left as it was.
            logs.put(new JSONObject(bundle.getString("log")));
            ConfigStore.putString(context, REPORT_LOGS, logs.toString());
        } catch (JSONException e) {
            SsoLog.error("report entry not saved: " + e);
        }
    }

    /** Drops the oldest count entries, once they are uploaded. */
    public static synchronized void dropLogs(Context context, int count) {
        JSONArray logs = getLogs(context);
        JSONArray rest = new JSONArray();
        // Copying from index count onward drops the first count entries; a count of zero keeps all
        // of them, and a count at or above the length leaves an empty array.
        for (int i = count; i < logs.length(); i++)
            rest.put(logs.opt(i));
        ConfigStore.putString(context, REPORT_LOGS, rest.toString());
    }

    public static boolean canUploadNow(Context context) {
        // An absent flag counts as allowed, so uploads go by default until the stored policy sets
        // it to false.
        return isNetworkAvailable(context) && ConfigStore.getBoolean(context, UPLOAD_ALLOWED, true);
    }

    public static boolean isConfigCheckDue(Context context) {
        // With no stored time the default 0 makes the difference far larger than a day, so the
        // first check is always due.
        return System.currentTimeMillis() - ConfigStore.getLong(context, UPLOAD_CONFIG_TIME, 0)
                > CONFIG_CHECK_INTERVAL;
    }
}
