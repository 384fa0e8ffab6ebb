/*
 * The string form turns its input into UTF-8 bytes and defers to the byte form, which writes each
 * of the 16 digest bytes as two hex digits, 32 characters in all.
 */
package com.cmcc.sso.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in lower-case hex.
 */
public final class HashUtils {

    public static String hash(String input) {
        // String.valueOf turns a null input into the text "null", so null hashes as that
        // four-letter string and does not throw.
        return hash(String.valueOf(input).getBytes(StandardCharsets.UTF_8));
    }

    public static String hash(byte[] data) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected; rethrowing
            // unchecked spares callers a catch.
            throw new IllegalStateException(e);
        }
    }
}
