/*
 * Static helpers for the proxy side. They read the subscriber id and device id through
 * TelephonyManager, turn the active network into a small code, close a stream while dropping its
 * exception, and map a numeric result code to a short message. A read that throws, such as one
 * refused for a missing permission, falls back to null or to the Android id instead of
 * propagating.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device facts (IMSI, device id, network type), quiet closing, and the text for a result code.
 */
public final class ErrorMessages {

    public static String getImsi(Context context) {
        try {
            // Any exception, such as a SecurityException when the phone-state permission is
            // missing, gives null, so callers must accept null.
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    /** The telephony device id, or the Android id where that may not be read. */
    public static String getDeviceId(Context context) {
        try {
            return telephony(context).getDeviceId();
        } catch (Exception e) {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    /** 2 for wifi, 4 for mobile, 0 for no connected network or another kind. */
    public static int getNetworkType(Context context) {
        // getActiveNetworkInfo returns null when no network is active; the next check maps that to
        // 0.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return 2;
        // Any other connected type, for example ethernet or bluetooth, also gives 0, the same as
        // having no connection.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 4 : 0;
    }

    /**
     * Null is accepted so that a finally block can pass a stream that was never opened; an
     * exception from close is dropped.
     */
    public static void close(AutoCloseable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            // nothing left to do with it
        }
    }

    public static String getMessage(int resultCode) {
        switch (resultCode) {
        case 102000:
            return "success";
        case 102001:
            return "SSO service bind failed or disconnected";
        case 102102:
            return "authentication server unreachable";
        case 102202:
            return "app signature mismatch";
        case 102203:
            return "login failed";
        case 102204:
            return "GBA bootstrap failed";
        case 102222:
            return "server reply without resultCode";
        case 102302:
            return "no SSO service, or the call timed out";
        // Codes not listed, including the server's own, come back as "error " plus the number; for
        // example 103000 gives "error 103000".
        default:
            return "error " + resultCode;
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
