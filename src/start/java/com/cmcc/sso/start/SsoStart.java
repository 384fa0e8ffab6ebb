/*
 * A runnable harness: main hands the class to JUnitCore, so its one test runs under Robolectric.
 * host starts an AuthServer, stores its URL as the server setting, makes binding to SsoService
 * return the service's own binder, and gives the app the client certificate as its signature. send
 * then drives AuthnHelperCore and waits on a queue for the reply. host must run before send, and
 * the test stops the server when done.
 */
package com.cmcc.sso.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.loader.AssetReader;
import com.cmcc.sso.sdk.auth.AuthnHelperCore;
import com.cmcc.sso.service.SsoService;
import com.cmcc.sso.support.ConfigStore;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.cert.CertificateFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.AuthServer;

/**
 * The start: Robolectric hosts the SSO service beside the authentication server stand-in, and an
 * app's AuthnHelperCore sends commandid 2 with nextcommandid 5 for a user of the stand-in. Each
 * reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public final class SsoStart {

    public static void main(String[] args) {
        // JUnitCore.main runs the test class and then exits the JVM with the run's status.
        JUnitCore.main(SsoStart.class.getName());
    }

    /**
     * Starts the server stand-in and points the settings at it, binds SsoService with
     * Robolectric's own API, and signs the app with the client certificate, as the registry has it.
     */
    public static AuthServer host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AuthServer server = AuthServer.start();
        // Requests that read ServerConfig.SERVER_URL go to this server; tests overwrite the
        // setting to point elsewhere.
        ConfigStore.putString(app, ServerConfig.SERVER_URL, server.url());
        SsoService service = Robolectric.setupService(SsoService.class);
        // Robolectric then answers bindService for this component with this binder, so
        // AuthnHelperCore talks to the in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), SsoService.class.getName()),
                service.onBind(new Intent()));
        byte[] cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(AssetReader.read("clientCert.crt")).getEncoded();
        // Replacing the signatures in Robolectric's package record makes the package manager
        // report the certificate's encoded bytes as this app's signature, and SignCheckTest shows
        // that changing them gives 102202.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(cert)};
        return server;
    }

    /** Sends the request through AuthnHelperCore and gives the reply, or null after the wait. */
    public static Bundle send(Bundle request, long seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BlockingQueue<Bundle> replies = new LinkedBlockingQueue<>();
        // replies::add is the reply callback, so the reply lands in the queue from whichever
        // thread delivers it.
        new AuthnHelperCore(app, app.getPackageName(), replies::add).execute(request);
        // Runs the tasks queued on the main looper, such as the bind's connection callback, so the
        // request goes out before the wait begins.
        shadowOf(Looper.getMainLooper()).idle();
        // poll gives null if no reply comes in time; VersionUpdateTest passes 0 seconds to fire a
        // request without waiting.
        return replies.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void start() throws Exception {
        AuthServer server = host();
        Bundle request = new Bundle();
        request.putInt("commandid", 2);
        request.putInt("nextcommandid", 5);
        request.putString("appid", "300011");
        request.putString("sdkVersion", PathHelper.SDK_VERSION);
        request.putString("username", "13800000000");
        request.putString("password", "secret1");
        System.out.println("request: commandid 2, nextcommandid 5, user 13800000000");
        Bundle reply = send(request, 30);
        // After a 30-second timeout reply is null, and keySet then throws, which fails the run.
        for (String key : reply.keySet())
            System.out.println("reply " + key + " = " + reply.get(key));
        server.stop();
    }
}
