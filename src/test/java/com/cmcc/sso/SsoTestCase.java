/*
 * Base for the Robolectric tests: before each test it empties ConfigStore and the login-state
 * cache, then hosts the service and a new AuthServer through SsoStart.host, and it stops that
 * server after the test. The helpers build a command-2 request, send it with a 20-second wait,
 * read its resultCode, or poll a condition.
 */
package com.cmcc.sso;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.cmcc.sso.auth.LoginStateStore;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.start.SsoStart;
import com.cmcc.sso.support.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stub.AuthServer;

/** Hosts the service beside a fresh server stand-in, as the start does, with empty settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class SsoTestCase {
    protected static final String USER = "13800000000";
    protected Application app;
    protected AuthServer server;

    @Before
    public void host() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before host, because host writes the server URL into this same store.
        ConfigStore.clear(app);
        LoginStateStore.clearCache();
        server = SsoStart.host();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Commandid 2 for the registered app going on to next, with the given name/value pairs. */
    protected static Bundle request(int next, String... pairs) {
        Bundle bundle = new Bundle();
        bundle.putInt("commandid", 2);
        bundle.putInt("nextcommandid", next);
        bundle.putString("appid", "300011");
        bundle.putString("sdkVersion", PathHelper.SDK_VERSION);
        // Pairs are read two at a time and an odd trailing name is dropped; ("username", u,
        // "busitype", "1") puts two strings.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            bundle.putString(pairs[i], pairs[i + 1]);
        return bundle;
    }

    protected static Bundle send(Bundle request) throws InterruptedException {
        return SsoStart.send(request, 20);
    }

    protected static int code(Bundle request) throws InterruptedException {
        // On a timeout the reply is null and getInt throws NullPointerException, which fails the
        // test.
        return send(request).getInt("resultCode");
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 seconds, then one final check that must pass.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
