/*
 * Holds RSA material in one lazily created instance: a server public key read from a PEM asset, a
 * client certificate asset, and a client private key assembled from KeyHandlerNative pieces.
 * encrypt and verify use the server key, while sign and decrypt use the client private key. Each
 * public operation catches its own exceptions and reports failure as null or false, so callers
 * must check results instead of expecting exceptions.
 */
package com.cmcc.sso.support;

import android.content.Context;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.loader.AssetReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipherHelper {
    private static final String TAG = RsaCipherHelper.class.getSimpleName();
    private static RsaCipherHelper INSTANCE = null;

    private PublicKey serverPublicKey = null;
    private Certificate clientCert = null;
    private PrivateKey clientPrivateKey = null;

    /**
     * Creates the instance on the first call and returns the same object afterwards. A load
     * failure in the constructor is not retried, because the partly filled instance stays cached.
     */
    public static RsaCipherHelper getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new RsaCipherHelper(context);
        return INSTANCE;
    }

    /**
     * All loads share one try block, so an exception stops the remaining steps. If the public key
     * fails, the certificate and the private key stay null as well.
     */
    private RsaCipherHelper(Context context) {
        try {
            if (serverPublicKey == null) {
                loadServerPublicKey();
            }

            if (clientCert == null) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                InputStream certStream = AssetReader.read("clientCert.crt");
                clientCert = certificateFactory.generateCertificate(certStream);
                ErrorMessages.close(certStream);
            }

            if (clientPrivateKey == null) {
                loadClientPrivateKey();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each PEM line that does not start with '-', which drops the BEGIN and END armor lines,
     * and joins the Base64 body with '\r' separators. It then decodes the text and builds an X.509
     * SubjectPublicKeyInfo key through the "BC" provider.
     */
    private void loadServerPublicKey() throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = AssetReader.read("serverPublicKey.pem");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();
            for (String str; ; ) {
                str = reader.readLine();
                if (str == null)
                    break;
                // An empty line makes charAt(0) throw StringIndexOutOfBoundsException. Neither
                // catch below converts it, so it reaches the constructor unchanged.
                if (str.charAt(0) != '-') {
                    builder.append(str);
                    builder.append('\r');
                }
            }
            reader.close();
            byte[] keyBytes = Base64Util.decode(builder.toString());
            serverPublicKey = KeyFactory.getInstance("RSA", "BC").generatePublic(new X509EncodedKeySpec(keyBytes));
        } catch (IOException e) {
            throw new Exception("公钥数据流读取错误");
        } catch (NullPointerException e) {
            throw new Exception("公钥输入流为空");
        } finally {
            ErrorMessages.close(inputStream);
        }
    }

    /**
     * Joins KeyHandlerNative.getKey(1) through getKey(13), each followed by '\r', decodes the
     * result as Base64, and parses it as a PKCS#8 private key with the "BC" provider.
     */
    private void loadClientPrivateKey() throws Exception {
        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < 14; ++i) {
                builder.append(KeyHandlerNative.getKey(i));
                builder.append('\r');
            }

            byte[] keyBytes = Base64Util.decode(builder.toString());
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            clientPrivateKey = KeyFactory.getInstance("RSA", "BC").generatePrivate(keySpec);
        } catch (IOException e) {
            throw new Exception("公钥数据流读取错误");
        } catch (NullPointerException e) {
            throw new Exception("公钥输入流为空");
        }
    }

    /**
     * 用本地存储的服务端公钥，对字符串数据加密
     */
    public final String encrypt(String plainText) {
        if (serverPublicKey == null) {
            SsoLog.error("mServerPublicKey == null");
            return null;
        }

        String str = null;
        try {
            // PKCS#1 v1.5 padding caps the input at the key length in bytes minus 11, for example
            // 245 bytes for a 2048-bit key. Longer UTF-8 input makes doFinal throw, and the method
            // returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, serverPublicKey);
            str = Base64Util.encode(cipher.doFinal(plainText.getBytes("UTF-8")));
        } catch (Exception e) {
            SsoLog.error(TAG, "RSAUtil-Exception", e);
        }
        return str;
    }

    /**
     * 用私钥对data数据做签名
     */
    public final String sign(byte[] data) {
        String str = null;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // If the private key failed to load, initSign throws and the result is null.
            signature.initSign(clientPrivateKey);
            signature.update(data);
            str = Base64Util.encode(signature.sign());
        } catch (Exception e) {
            SsoLog.error(TAG, "RSAUtil-Exception", e);
            str = null;
        }
        return str;
    }

    /**
     * 用公钥对data做验签
     */
    public final boolean verify(byte[] data, String signatureText) {
        boolean flag = false;
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The signature is checked against the server public key. Undecodable Base64 or a
            // missing key gives false.
            signature.initVerify(serverPublicKey);
            signature.update(data);
            flag = signature.verify(Base64Util.decode(signatureText));
        } catch (Exception e) {
            SsoLog.error(TAG, "RSAUtil-Exception", e);
            flag = false;
        }
        return flag;
    }

    /**
     * 用私钥解密
     */
    public final String decrypt(String cipherText) {
        String value = null;

        try {
            if (clientPrivateKey == null) {
                SsoLog.error("mClientPrivateKey == null");
                return null;
            }

            // Reverses an encryption made with the client's public key, then reads the bytes as
            // UTF-8. Bad Base64 or bad padding returns null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, clientPrivateKey);
            byte[] cipherBytes = Base64Util.decode(cipherText);
            value = new String(cipher.doFinal(cipherBytes), "UTF-8");
        } catch (Exception e) {
            SsoLog.error(TAG, "RSAUtil-Exception", e);
            value = null;
        }
        return value;
    }
}
