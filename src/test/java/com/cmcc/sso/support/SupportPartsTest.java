package com.cmcc.sso.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.cmcc.sso.SsoTestCase;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.loader.AssetReader;
import com.cmcc.sso.report.Command;
import com.cmcc.sso.report.ReportRequest;

import org.json.JSONObject;
import org.junit.Test;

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
        assertEquals("none", ConfigStore.getString(app, "missing", "none"));
        ConfigStore.clear(app);
        assertEquals("none", ConfigStore.getString(app, "name", "none"));
    }

    @Test
    public void keyStoreKeepsKsAndDerivesTokens() {
        KeyHandlerNative.loadLibrary(app);
        assertTrue(KeyHandlerNative.saveKsInfo(app, "alice", "c", "100011", 9L, "ks-1", 1L, "os", ""));
        assertTrue(KeyHandlerNative.findKsFileName(app, "alice") != null);
        assertTrue(KeyHandlerNative.getKsInfo(app, "alice").contains("100011"));
        assertEquals("ks-1", KeyHandlerNative.getDecryptedKs(app, "alice"));
        String token = KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace");
        assertTrue(token.matches("7-[0-9a-f]{16}"));

        KeyHandlerNative.updateKsInfo(app, "alice", "c", "100011", 9L, "ks-2", 1L, "os", "");
        assertEquals("ks-2", KeyHandlerNative.getDecryptedKs(app, "alice"));
        assertNotEquals(token, KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace"));

        KeyHandlerNative.deleteKeyFiles(app, "alice");
        assertNull(KeyHandlerNative.findKsFileName(app, "alice"));
        assertNull(KeyHandlerNative.getToken(app, "alice", "100011", 7L, "trace"));
        assertNull(KeyHandlerNative.getDecryptedKs(app, "bob"));
    }

    @Test
    public void rsaMeetsTheStandInKeys() throws Exception {
        KeyHandlerNative.loadLibrary(app);
        RsaCipherHelper rsa = RsaCipherHelper.getInstance(app);
        String pem = new String(Files.readAllBytes(Paths.get("stubs/server/server.key")));
        PrivateKey serverKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64Util.decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, serverKey);
        assertEquals("secret", new String(cipher.doFinal(Base64Util.decode(rsa.encrypt("secret")))));

        byte[] data = "data".getBytes();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(serverKey);
        signer.update(data);
        String signature = Base64Util.encode(signer.sign());
        assertTrue(rsa.verify(data, signature));
        assertFalse(rsa.verify("date".getBytes(), signature));

        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(AssetReader.read("clientCert.crt"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert);
        verifier.update(data);
        assertTrue(verifier.verify(Base64Util.decode(rsa.sign(data))));
        cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        assertEquals("hello", rsa.decrypt(Base64Util.encode(cipher.doFinal("hello".getBytes()))));
    }

    @Test
    public void reportEntryHoldsBothCommandsAndReadsBack() throws Exception {
        Bundle bundle = request(5, "appkey", "key", "packagename", "pkg", "username", USER,
                "password", "secret1");
        ReportRequest report = new ReportRequest();
        report.prepare(app, new Command(bundle, null));
        report.setTraceId("trace");
        JSONObject json = report.toJson();
        assertEquals("getAccessTokenByPassword", json.getString("requestType"));
        JSONObject fields = json.getJSONObject("request");
        assertEquals("key", fields.getString("appkey"));
        assertEquals("pkg", fields.getString("packagename"));
        assertEquals(USER, fields.getString("username"));
        assertFalse(fields.has("password"));
        assertEquals(json.toString(), new ReportRequest(json.toString()).toJson().toString());
    }
}
