/*
 * Follows a finished command's report entry from the saved queue to the server's intake. After a
 * login the entry is saved and an upload thread sends it and empties the queue. While the stored
 * flag forbids uploads the entry stays and the policy is asked again, a failed upload is retried
 * once looper time passes, and a crash on the upload thread is itself sent once.
 * BusinessThread.logUploadThread is shared between tests, so each test first waits for any earlier
 * upload thread to end.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.report.LogUploadThread;
import com.cmcc.sso.support.ConfigStore;
import com.cmcc.sso.support.NetworkUtil;
import com.cmcc.sso.support.SsoLog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import stub.AuthServer;

public class ReportTest extends SsoTestCase {

    @Before
    public void quietUploads() throws InterruptedException {
        if (BusinessThread.logUploadThread != null)
            BusinessThread.logUploadThread.join();
    }

    private void login() throws InterruptedException {
        assertEquals(102000, code(request(5, "username", USER, "password", "secret1")));
    }

    @Test
    public void finishedCommandIsReportedToTheServer() throws Exception {
        login();
        await(() -> server.intake.size() == 1);
        String entry = server.intake.get(0);
        assertTrue(entry, entry.contains("\"requestType\":\"getAccessTokenByPassword\""));
        assertTrue(entry, entry.contains("\"response\":{\"resultCode\":102000}"));
        await(() -> NetworkUtil.getLogs(app).length() == 0);
    }

    @Test
    public void entryWaitsWhileUploadsMayNotGoAndPolicyIsAsked() throws Exception {
        ConfigStore.putBoolean(app, NetworkUtil.UPLOAD_ALLOWED, false);
        login();
        // The flag reading true shows the policy was asked; meanwhile the entry is still held and
        // nothing has been uploaded.
        await(() -> ConfigStore.getBoolean(app, NetworkUtil.UPLOAD_ALLOWED, false));
        assertEquals(0, server.intake.size());
        assertEquals(1, NetworkUtil.getLogs(app).length());

        BusinessThread.logUploadThread.join();
        login();
        await(() -> server.intake.size() == 1);
        // Both saved entries travel in one post: two occurrences of "requestType" split the text
        // into 3 pieces, and 3 − 1 = 2.
        assertEquals(2, server.intake.get(0).split("requestType").length - 1);
    }

    @Test
    public void failedUploadIsRetriedLater() throws Exception {
        AuthServer stopped = AuthServer.start();
        stopped.stop();
        ConfigStore.putString(app, ServerConfig.SERVER_URL, stopped.url());
        Bundle log = new Bundle();
        log.putString("log", "{\"requestType\":\"cleanSso\"}");
        NetworkUtil.saveLog(app, log);
        // This upload fails because the URL points at a stopped server, so the entry stays saved.
        new BusinessThread(app).uploadLogs();

        ConfigStore.putString(app, ServerConfig.SERVER_URL, server.url());
        // Advancing the main looper by a minute runs the retry scheduled there, now against the
        // live server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await(() -> server.intake.size() == 1);
        assertTrue(server.intake.get(0).contains("cleanSso"));
    }

    @Test
    public void crashOnTheUploadThreadIsSentOnce() throws Exception {
        // Full logging lets the crash-result line reach ShadowLog; resetLevel restores the level
        // afterwards.
        SsoLog.logAll();
        Thread thread = new LogUploadThread(app, () -> {
            throw new IllegalStateException("upload broke");
        });
        thread.start();
        thread.join();
        SsoLog.resetLevel();
        assertEquals(1, server.intake.size());
        String record = server.intake.get(0);
        assertTrue(record, record.contains("\"threadName\":\"" + thread.getName() + "\""));
        assertTrue(record, record.contains("\"message\":\"upload broke\""));
        // The stack text begins with a newline, written \\n in the JSON, followed by a frame in
        // the sso package.
        assertTrue(record, record.contains("\"stack\":\"\\ncom.cmcc.sso"));
        assertTrue(ShadowLog.getLogsForTag("CMCC_SSO").stream()
                .anyMatch(log -> log.msg.equals("update crash event result: 103000")));
    }
}
