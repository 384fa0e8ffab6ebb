/*
 * Background thread that reads one package from a URL into memory and compares its hash with the
 * expected value, ignoring case. The package is written to the SSO directory only when the hashes
 * match. The storage root is external storage when DownloadUtils reports it available, else the
 * app's files directory. Failures are only logged, and no caller learns the outcome.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Environment;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.support.DownloadUtils;
import com.cmcc.sso.support.HashUtils;
import com.cmcc.sso.support.SsoLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a new package to cmcc-sso-VERSION.zip in the SSO directory, as VersionUpdateCallback
 * names it, and keeps it only when its hash matches.
 */
public final class VersionDownloader extends Thread {
    private final Context context;
    private final String url;
    private final String version;
    private final String hash;

    public VersionDownloader(Context context, String fileDir, String timestamp, String appid,
            String url, String version, String hash) {
        this.context = context;
        this.url = url;
        this.version = version;
        this.hash = hash;
    }

    @Override
    public void run() {
        File root = DownloadUtils.isExternalStorageAvailable(context)
                ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        // getSsoDir creates the cmccsso directory when it is missing, so the FileOutputStream
        // below has a parent directory.
        File file = new File(PathHelper.getSsoDir(root.getPath()) + "/cmcc-sso-" + version + ".zip");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new URL(url).openStream();
            // The whole package is held in memory so that its hash is checked before anything
            // touches the disk; a mismatched download leaves no file.
            byte[] data = in.readAllBytes();
            if (!HashUtils.hash(data).equalsIgnoreCase(hash)) {
                SsoLog.warn("package " + version + " does not match its hash, dropped");
                return;
            }
            out = new FileOutputStream(file);
            out.write(data);
            SsoLog.debug("package " + version + " downloaded");
        } catch (IOException e) {
            SsoLog.error("download of " + url + " failed: " + e);
        } finally {
            ErrorMessages.close(in);
            // Both streams are closed in the finally block, whichever step failed; close accepts
            // null for a stream that was never opened.
            ErrorMessages.close(out);
        }
    }
}
