/*
 * Small file helpers for downloaded packages: a check that shared storage is mounted and writable
 * by this app, a delete by path, and a soundness test that a file opens as a zip with at least one
 * entry.
 */
package com.cmcc.sso.support;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class DownloadUtils {

    /** The external storage is mounted and this app may write to it. */
    public static boolean isExternalStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean deleteFile(String path) {
        // File.delete returns false, and does not throw, when the file is absent or cannot be
        // removed.
        return new File(path).delete();
    }

    /** A package is sound when it opens as a zip that holds at least one entry. */
    public static boolean isValidPackage(Context context, File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return zip.size() > 0;
        } catch (IOException e) {
            // A missing, truncated or non-zip file lands here, since ZipException is an
            // IOException, so the check answers false rather than throwing.
            return false;
        }
    }
}
