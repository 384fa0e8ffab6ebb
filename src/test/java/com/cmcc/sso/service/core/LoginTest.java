/*
 * Drives each login command through the hosted service against AuthServer and checks result codes,
 * tokens and what is stored afterwards. As the tests use them, next command 5 is a password login,
 * 13 sends an SMS code into server.outbox, 6 logs in with that code, 17 checks a code and answers
 * a new one, 3 with logintype gba logs in by the SIM's subscriber id, and 9 ends the session.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.auth.LoginStateStore;
import com.cmcc.sso.config.ServerConfig;
import com.cmcc.sso.support.ConfigStore;

import org.junit.Test;

import stub.AuthServer;

public class LoginTest extends SsoTestCase {

    private Bundle login(String password) throws InterruptedException {
        return send(request(5, "username", USER, "password", password));
    }

    @Test
    public void passwordLoginGivesAToken() throws Exception {
        Bundle reply = login("secret1");
        assertEquals(102000, reply.getInt("resultCode"));
        assertNotNull(reply.getString("token"));
        // A wrong password gives 103102.
        assertEquals(103102, login("wrong").getInt("resultCode"));
    }

    @Test
    public void smsCodeLoginGivesATokenAndRecordsTheLogin() throws Exception {
        assertEquals(102000, code(request(13, "username", USER, "busitype", "1")));
        // A wrong code gives 103103. A fresh code is then requested, and the good attempt uses the
        // latest code the server sent.
        assertEquals(103103, code(request(6, "username", USER, "validcode", "wrong")));

        assertEquals(102000, code(request(13, "username", USER, "busitype", "1")));
        Bundle reply = send(request(6, "username", USER, "validcode", server.outbox.get(USER)));
        assertEquals(102000, reply.getInt("resultCode"));
        assertNotNull(reply.getString("token"));
        assertEquals("openid-" + USER, reply.getString("openid"));
        // A successful SMS login leaves loggedin_<user> true and logintime_<user> above zero in
        // ConfigStore.
        assertTrue(ConfigStore.getBoolean(app, "loggedin_" + USER, false));
        assertTrue(ConfigStore.getLong(app, "logintime_" + USER, 0) > 0);
    }

    @Test
    public void smsCodeCheckAnswersANewCode() throws Exception {
        send(request(13, "username", USER, "busitype", "1"));
        String sent = server.outbox.get(USER);
        Bundle reply = send(request(17, "username", USER, "busitype", "1", "validcode", sent));
        assertEquals(102000, reply.getInt("resultCode"));
        assertEquals(server.outbox.get(USER), reply.getString("validcode"));
        assertFalse(sent.equals(reply.getString("validcode")));
        // Once a new code is issued, the old one gives 103103.
        assertEquals(103103, code(request(17, "username", USER, "busitype", "1", "validcode", sent)));
    }

    @Test
    public void gbaLoginGivesATokenForAKnownSim() throws Exception {
        // Granted so that the service can read the subscriber id set below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSubscriberId("460001234567890");
        Bundle reply = send(request(3, "username", USER, "logintype", "gba"));
        assertEquals(102000, reply.getInt("resultCode"));
        assertNotNull(reply.getString("token"));

        shadowOf(telephony).setSubscriberId("460000000000000");
        // An id the server does not know gives 102204.
        assertEquals(102204, code(request(3, "username", USER, "logintype", "gba")));
    }

    @Test
    public void cleanSsoEndsTheSession() throws Exception {
        login("secret1");
        assertTrue(server.sessions.contains(USER));
        // Command 9 ends the server session that the login above opened.
        assertEquals(102000, code(request(9, "username", USER)));
        assertFalse(server.sessions.contains(USER));

        // With only a local logged-in mark and no server session, command 9 still answers 102000
        // and clears the mark.
        LoginStateStore.markLoggedIn(app, USER);
        assertEquals(102000, code(request(9, "username", USER)));
        assertFalse(ConfigStore.getBoolean(app, "loggedin_" + USER, true));

        // A server that is started and then stopped leaves a URL with nothing listening on it.
        AuthServer stopped = AuthServer.start();
        stopped.stop();
        ConfigStore.putString(app, ServerConfig.SERVER_URL, stopped.url());
        Bundle direct = request(9, "username", USER);
        // Sent with commandid 9 instead of the 2 that request sets, and with the server
        // unreachable, the reply is 102102.
        direct.putInt("commandid", 9);
        assertEquals(102102, code(direct));
    }
}
