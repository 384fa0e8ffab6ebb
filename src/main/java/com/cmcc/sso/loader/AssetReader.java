/*
 * Loads bundled files through the class loader, copies the native library into the app's files
 * directory on first use, and compares dotted version strings by number.
 */
package com.cmcc.sso.loader;

import android.content.Context;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.support.SsoLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Assets and the key-store library travel as class-path resources; read needs no context.
 */
public final class AssetReader {
    /** The seven characters before ".so" are the library version. */
    private static final String LIBRARY = "libcmccsso_1.0.0.1.so";

    public static InputStream read(String name) {
        // Returns null when no such resource is on the class path.
        return AssetReader.class.getClassLoader().getResourceAsStream("assets/" + name);
    }

    /** Copies the key-store library out into the app's files once and gives its path. */
    public static String getLibraryPath(Context context) {
        File file = new File(context.getFilesDir(), LIBRARY);
        // An existing file is reused as it is, so a changed library is picked up only after the
        // old copy is deleted.
        if (!file.exists()) {
            InputStream in = AssetReader.class.getClassLoader().getResourceAsStream(LIBRARY);
            try {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                SsoLog.error("copy " + LIBRARY + " failed: " + e);
            } finally {
                ErrorMessages.close(in);
            }
        }
        return file.getPath();
    }

    /** Compares dotted versions part by part: below zero when a is older than b. */
    public static int compareVersions(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Missing parts count as zero, so 1.0 equals 1.0.0. For example, 1.2.10 against 1.2.9
        // returns 1, because 10 - 9 = 1.
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = part(partsA, i) - part(partsB, i);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        // A part that is not a number makes parseInt throw NumberFormatException.
        return i < parts.length ? Integer.parseInt(parts[i]) : 0;
    }
}
