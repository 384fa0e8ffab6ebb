/*
 * Exercises AuthnHelperCore's path to the bound SsoService. A normal reply carries a request
 * number, while a null binder, a service that never answers, a stale callback and a dropped
 * connection each end in a fixed code or in silence. When binding fails, logins still run inside
 * the calling process. The tests reach AuthnHelperCore's timeout, requestNumber and
 * serviceConnection directly, which is why the class sits in that package.
 */
package com.cmcc.sso.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.service.IPCCallback;
import com.cmcc.sso.service.ISsoService;
import com.cmcc.sso.service.SsoService;

import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SdkTest extends SsoTestCase {

    private ComponentName component() {
        return new ComponentName(app.getPackageName(), SsoService.class.getName());
    }

    @Test
    public void replyComesBackThroughTheBoundService() throws Exception {
        Bundle request = request(5);
        request.remove("sdkVersion");
        Bundle reply = send(request);
        assertEquals(102000, reply.getInt("resultCode"));
        // The first request of a new core is numbered 1.
        assertEquals(1, reply.getLong("reqestNumber"));
    }

    @Test
    public void missingBinderTimeoutStaleReplyAndDisconnectAreHandled() throws Exception {
        // A null binder for the component gives 102302.
        shadowOf(app).setComponentNameAndServiceForBindService(component(), null);
        assertEquals(102302, code(request(5)));

        shadowOf(app).setComponentNameAndServiceForBindService(component(), new ISsoService.Stub() {
            @Override
            public void request(Bundle bundle, IPCCallback callback) {
            }
        });
        BlockingQueue<Bundle> replies = new LinkedBlockingQueue<>();
        AuthnHelperCore core = new AuthnHelperCore(app, app.getPackageName(), replies::add);
        // At 200 ms the silent service times out quickly, and the reply is the same 102302 as for
        // a missing binder.
        core.timeout = 200;
        core.execute(request(5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102302, replies.poll(5, TimeUnit.SECONDS).getInt("resultCode"));

        Bundle stale = new Bundle();
        // A callback whose number does not match the current request is ignored, so nothing
        // reaches the queue.
        stale.putLong("reqestNumber", core.requestNumber + 1);
        new SdkCallbackStub(core).callback(stale);
        assertNull(replies.poll(200, TimeUnit.MILLISECONDS));

        core.execute(request(5));
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping the connection while a request is pending gives 102001, and the 400 ms poll
        // checks that no second reply follows.
        core.serviceConnection.onServiceDisconnected(component());
        assertEquals(102001, replies.poll(5, TimeUnit.SECONDS).getInt("resultCode"));
        assertNull(replies.poll(400, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failedBindRunsLoginsInProcessOnly() throws Exception {
        // With binding refused, a password login still returns a token, but next command 13 gives
        // 102001.
        shadowOf(app).declareComponentUnbindable(component());
        Bundle reply = send(request(5, "username", USER, "password", "secret1"));
        assertEquals(102000, reply.getInt("resultCode"));
        assertNotNull(reply.getString("token"));
        assertEquals(102001, code(request(13, "username", USER)));
    }
}
