/*
 * Covers the version check and package download. Command 35, sent without waiting, starts a check
 * that records lastCheckTime and downloads the newer package into the sso folder. A damaged zip
 * there is replaced, and a sound one is kept without another fetch; server.downloads counts the
 * fetches.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.auth.VersionDownloader;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.start.SsoStart;
import com.cmcc.sso.support.ConfigStore;
import com.cmcc.sso.support.DownloadUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class VersionUpdateTest extends SsoTestCase {

    private File zip() {
        return new File(PathHelper.getSsoDir(app.getFilesDir().getPath()), "cmcc-sso-1.1.0.zip");
    }

    private void checkVersion() throws InterruptedException {
        SsoStart.send(request(35), 0);
        await(() -> ConfigStore.getString(app, "lastCheckTime", null) != null);
        ConfigStore.putString(app, "lastCheckTime", "");
    }

    @Test
    public void newerPackageIsDownloaded() throws Exception {
        checkVersion();
        await(() -> DownloadUtils.isValidPackage(app, zip()));
        assertEquals(1, server.downloads.get());

        zip().delete();
        // Run directly with these arguments, the downloader writes no package.
        new VersionDownloader(app, "cmcc-sso", "0", "300011", server.url() + "package", "1.1.0", "0").run();
        assertFalse(zip().exists());
    }

    @Test
    public void damagedPackageIsReplacedAndSoundOneKept() throws Exception {
        zip().getParentFile().mkdirs();
        Files.write(zip().toPath(), "damaged".getBytes());
        checkVersion();
        await(() -> DownloadUtils.isValidPackage(app, zip()));

        checkVersion();
        // The second check finds a sound zip, so after a short wait the fetch count is still 1.
        Thread.sleep(300);
        assertEquals(1, server.downloads.get());

        // Calling the update callback with an empty reply sets lastCheckTime and leaves both the
        // sound package and the fetch count unchanged.
        new VersionUpdateCallback(new BusinessThread(app)).onResult(new Bundle());
        assertNotNull(ConfigStore.getString(app, "lastCheckTime", null));
        assertTrue(DownloadUtils.isValidPackage(app, zip()));
        assertEquals(1, server.downloads.get());
    }
}
