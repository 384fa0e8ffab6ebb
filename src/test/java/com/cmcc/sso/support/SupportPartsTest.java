/*
 * Unit checks of the support pieces inside the hosted app. They cover ConfigStore round trips, and
 * XmlConfigFile writes that keep other entries and wait on another process's file lock. They also
 * cover KeyHandlerNative storage of a KS and the tokens derived from it, RsaCipherHelper against
 * the server's key pair and the client certificate, and a ReportRequest built from a command
 * bundle and read back from its JSON.
 */
package com.cmcc.sso.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.loader.AssetReader;
import com.cmcc.sso.report.Command;
import com.cmcc.sso.report.ReportRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class SupportPartsTest extends SsoTestCase {

    @Test
    public void settingsAreKeptInTheirFile() {
        ConfigStore.putString(app, "name", "value");
        ConfigStore.putLong(app, "count", 42);
        ConfigStore.putBoolean(app, "flag", true);
        assertEquals("value", ConfigStore.getString(app, "name", null));
        assertEquals(42, ConfigStore.getLong(app, "count", 0));
        assertTrue(ConfigStore.getBoolean(app, "flag", false));
        // A missing key returns the default that the caller passes in.
        assertEquals("none", ConfigStore.getString(app, "missing", "none"));
        ConfigStore.clear(app);
        assertEquals("none", ConfigStore.getString(app, "name", "none"));

        // A value that can't be written leaves the file's other entries as they were
        String path = new File(app.getFilesDir(), "settings.xml").getPath();
        XmlConfigFile.writeValue(path, "b", "1");
        assertFalse(XmlConfigFile.writeValue(path, "a", null));
        assertEquals("1", XmlConfigFile.readValue(path, "b"));
    }

    @Test
    public void settingsWaitWhileAnotherProcessHoldsTheLock() throws Exception {
        String path = new File(app.getFilesDir(), "shared.xml").getPath();
        XmlConfigFile.writeValue(path, "kept", "1");
        // The other process locks the file, then rewrites it half a second later and ends
        Process other = new ProcessBuilder("python3", "-c", "import fcntl, sys, time\n"
                + "f = open(sys.argv[1], 'r+')\nfcntl.lockf(f, fcntl.LOCK_EX)\nprint(flush=True)\n"
                + "time.sleep(0.5)\nf.truncate(0)\nf.write('<map></map>')", path).start();
        // Blocks until python prints its empty line, which happens only after lockf succeeds, so
        // the lock is held before writeValue starts.
        other.getInputStream().read();
        // writeValue must wait for the lock: a write made earlier would be wiped when the other
        // process truncates the file, so the read below finds the value only if the write came
        // after the rewrite.
        assertTrue(XmlConfigFile.writeValue(path, "name", "value"));
        other.waitFor();
        assertEquals("value", XmlConfigFile.readValue(path, "name"));
    }

    @Test
    public void keyStoreKeepsKsAndDerivesTokens() {
        // Even where shared storage is writable, the KS stays in the app's own files
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KeyHandlerNative.loadLibrary(app);
        assertTrue(KeyHandlerNative.saveKsInfo(app, "alice", "c", "100011", 9L, "ks-1", 1L, "os", ""));
        assertTrue(new File(PathHelper.getInternalDir(app.getFilesDir().getPath()),
                KeyHandlerNative.findKsFileName(app, "alice")).exists());
        assertTrue(KeyHandlerNative.getKsInfo(app, "alice").contains("100011"));
        assertEquals("ks-1", KeyHandlerNative.getDecryptedKs(app, "alice"));
        String token = KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace");
        // The token is the number passed in, a dash, and 16 lower-case hex digits.
        assertTrue(token.matches("7-[0-9a-f]{16}"));

        KeyHandlerNative.updateKsInfo(app, "alice", "c", "100011", 9L, "ks-2", 1L, "os", "");
        assertEquals("ks-2", KeyHandlerNative.getDecryptedKs(app, "alice"));
        // A new KS changes the token for the same inputs, so the token depends on the stored KS.
        assertNotEquals(token, KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace"));

        KeyHandlerNative.deleteKeyFiles(app, "alice");
        // After deleteKeyFiles, both the file name and the token are null; a user who never had a
        // KS also gets null.
        assertNull(KeyHandlerNative.findKsFileName(app, "alice"));
        assertNull(KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace"));
        assertNull(KeyHandlerNative.getDecryptedKs(app, "bob"));
    }

    @Test
    public void rsaMeetsTheStandInKeys() throws Exception {
        KeyHandlerNative.loadLibrary(app);
        RsaCipherHelper rsa = RsaCipherHelper.getInstance(app);
        // The server's private key is read from a PEM file relative to the working directory; the
        // header and footer lines are stripped before base64-decoding it as PKCS#8.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/server.key")));
        PrivateKey serverKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64Util.decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, serverKey);
        // rsa.encrypt gives base64 PKCS#1 v1.5 ciphertext that the server's private key decrypts,
        // so it encrypts for the server's public key.
        assertEquals("secret", new String(cipher.doFinal(Base64Util.decode(rsa.encrypt("secret")))));

        byte[] data = "data".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(serverKey);
        signer.update(data);
        String signature = Base64Util.encode(signer.sign());
        assertTrue(rsa.verify(data, signature));
        // verify accepts SHA256withRSA signatures made by the server key; changing one letter of
        // the data ("date") makes it fail.
        assertFalse(rsa.verify("date".getBytes(), signature));

        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(AssetReader.read("clientCert.crt"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        // rsa.sign uses the key that matches the client certificate, and rsa.decrypt below opens
        // data encrypted to that certificate's public key.
        assertTrue(verifier.verify(Base64Util.decode(rsa.sign(data))));
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        assertEquals("hello", rsa.decrypt(Base64Util.encode(cipher.doFinal("hello".getBytes()))));
    }

    @Test
    public void reportEntryHoldsBothCommandsAndReadsBack() throws Exception {
        Bundle bundle = request(5, "appkey", "key", "packagename", "pkg", "username", USER,
                "password", "secret1");
        ReportRequest report = new ReportRequest();
        // prepare reads the command from the bundle, and nextcommandid 5 yields the requestType
        // getAccessTokenByPassword.
        report.prepare(app, new Command(bundle, null));
        report.setTraceId("trace");
        JSONObject json = report.toJson();
        assertEquals("getAccessTokenByPassword", json.getString("requestType"));
        JSONObject fields = json.getJSONObject("request");
        assertEquals("key", fields.getString("appkey"));
        assertEquals("pkg", fields.getString("packagename"));
        assertEquals(USER, fields.getString("username"));
        // The password is left out of the entry's request fields.
        assertFalse(fields.has("password"));
        // Parsing the JSON text back gives the same text, so an entry survives being saved as a
        // string.
        assertEquals(json.toString(), new ReportRequest(json.toString()).toJson().toString());
    }
}
