/*
 * Checks the signature gate on requests. The registered appid with this package and certificate
 * passes, and the check result is stored in ConfigStore under the appid. Another appid for this
 * package, or a changed signature, gives 102202, and an appid the server does not know gives the
 * server's 103101.
 */
package com.cmcc.sso.service.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Bundle;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.support.ConfigStore;

import org.junit.Test;

public class SignCheckTest extends SsoTestCase {

    @Test
    public void registeredAppPassesAndGoesOnWithSdkVersion() throws Exception {
        Bundle plain = request(13, "username", USER);
        plain.remove("sdkVersion");
        assertEquals(102000, code(plain));
        // Without sdkVersion the request passes, but no SMS code is sent, so command 13 did not
        // run.
        assertEquals(null, server.outbox.get(USER));
        assertEquals("100011,0," + app.getPackageName() + ",6880241aaaac8910edc4668313fd98f2",
                ConfigStore.getString(app, "300011", null));

        // With an entry already stored, the request passes and the stored entry stays exactly as
        // written.
        ConfigStore.putString(app, "300011", "100011,0,stored,once");
        assertEquals(102000, code(request(13, "username", USER)));
        assertNotNull(server.outbox.get(USER));
        assertEquals("100011,0,stored,once", ConfigStore.getString(app, "300011", null));
    }

    @Test
    public void otherPackageOrSignatureIs102202() throws Exception {
        Bundle otherPackage = request(5);
        otherPackage.putString("appid", "300012");
        assertEquals(102202, code(otherPackage));

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0badc0de")};
        assertEquals(102202, code(request(5)));
    }

    @Test
    public void unknownAppGetsTheServersCode() throws Exception {
        Bundle unknown = request(5);
        unknown.putString("appid", "399999");
        assertEquals(103101, code(unknown));
    }
}
