/*
 * Thin wrapper over android.util.Base64. It encodes without line breaks and turns the library's
 * IllegalArgumentException into an IOException when decoding, so callers handle one checked
 * failure.
 */
package com.cmcc.sso.support;

import android.util.Base64;

import java.io.IOException;

/**
 * The kit's one Base64 encoding, handed on to android.util.Base64.
 */
public final class Base64Util {

    public static String encode(byte[] data) {
        // NO_WRAP gives a single line with no trailing newline; the bytes 1, 2, 3 encode to AQID.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Characters outside the alphabet, such as line breaks, are skipped. */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("not Base64", e);
        }
    }
}
