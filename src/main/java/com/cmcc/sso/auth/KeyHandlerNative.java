package com.cmcc.sso.auth;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.cmcc.proxy.ErrorMessages;
import com.cmcc.sso.config.PathHelper;
import com.cmcc.sso.loader.AssetReader;
import com.cmcc.sso.support.Base64Util;
import com.cmcc.sso.support.DownloadUtils;
import com.cmcc.sso.support.HashUtils;
import com.cmcc.sso.support.SsoLog;

import java.io.File;

public class KeyHandlerNative {
    private static String keyStoreDir = null;
    private static String loadedLibName = null;

    public static String getKey(int type) {
        try {
            switch (type) {
            case 1:
                byte[] encryptedKeyBytes1 = Base64Util.decode(j());
                return new String(encryptedKeyBytes1);
            case 2:
                byte[] encryptedKeyBytes2 = Base64Util.decode(k());
                return new String(encryptedKeyBytes2);
            case 3:
                byte[] encryptedKeyBytes3 = Base64Util.decode(l());
                return new String(encryptedKeyBytes3);
            case 4:
                byte[] encryptedKeyBytes4 = Base64Util.decode(m());
                return new String(encryptedKeyBytes4);
            case 5:
                byte[] encryptedKeyBytes5 = Base64Util.decode(n());
                return new String(encryptedKeyBytes5);
            case 6:
                byte[] encryptedKeyBytes6 = Base64Util.decode(o());
                return new String(encryptedKeyBytes6);
            case 7:
                byte[] encryptedKeyBytes7 = Base64Util.decode(p());
                return new String(encryptedKeyBytes7);
            case 8:
                byte[] encryptedKeyBytes8 = Base64Util.decode(q());
                return new String(encryptedKeyBytes8);
            case 9:
                byte[] encryptedKeyBytes9 = Base64Util.decode(r());
                return new String(encryptedKeyBytes9);
            case 10:
                byte[] encryptedKeyBytes10 = Base64Util.decode(s());
                return new String(encryptedKeyBytes10);
            case 11:
                byte[] encryptedKeyBytes11 = Base64Util.decode(t());
                return new String(encryptedKeyBytes11);
            case 12:
                byte[] encryptedKeyBytes12 = Base64Util.decode(u());
                return new String(encryptedKeyBytes12);
            case 13:
                byte[] encryptedKeyBytes13 = Base64Util.decode(v());
                return new String(encryptedKeyBytes13);
            default:
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getToken(Context mContext, String uname, String sourceid, long sqn,
            String traceId) {
        String passid = LoginStateStore.getPassId(mContext, uname);
        SsoLog.info("uname[" + uname + "], sourceid[" + sourceid
                + "], sqn[" + sqn + "], passid[" + passid + "].");
        SsoLog.info("traceid: " + traceId);
        String ksName = KeyHandlerNative.findKsFileName(mContext, passid);
        if (TextUtils.isEmpty(ksName)) {
            SsoLog.debug("trying to find old format ks[not named by passid].");
            ksName = KeyHandlerNative.findKsFileName(mContext, uname);
            if (TextUtils.isEmpty(ksName)) {
                return null;
            }
        }

        String tokenRaw = KeyHandlerNative.d(ksName, passid, sourceid, sqn, traceId);
        SsoLog.info("token fetched.");
        if (TextUtils.isEmpty(tokenRaw) || "null".equals(tokenRaw)) {
            return null;
        }

        // The native token carries one trailing character that is cut off
        return tokenRaw.substring(0, tokenRaw.length() - 1);
    }

    private static String hashKsNameD(String input, Context mContext) {
        return HashUtils.hash(input + ErrorMessages.getImsi(mContext));
    }

    private static String hashKsNameL(String input, Context mContext) {
        return HashUtils.hash(input + ErrorMessages.getDeviceId(mContext));
    }

    public static void init() {
        b();
    }

    private static native void a(String ksDir);

    public static synchronized void loadLibrary(Context context) {
        boolean needReloadLib = true;
        String dataDir = PathHelper.getInternalDir(context.getFilesDir().getPath());
        File dataDirHandle = new File(dataDir);
        // The KS holds secrets, so it stays in the app's own files, never on shared storage
        keyStoreDir = dataDir;

        String libPath = AssetReader.getLibraryPath(context);
        // The seven characters before ".so" hold the library version
        String libName = libPath.substring(libPath.indexOf(".so") - 7, libPath.indexOf(".so"));

        if (loadedLibName == null) {
            loadedLibName = libName;
        } else if (AssetReader.compareVersions(loadedLibName, libName) < 0) {
            loadedLibName = libName;
        } else {
            needReloadLib = false;
        }

        if (needReloadLib) {
            System.load(libPath);
        }
        a(keyStoreDir);
    }

    public static void deleteKeyFiles(Context context, String uname) {
        String pid = LoginStateStore.getPassId(context, uname);
        String ss = hashKsNameD(pid, context);
        File file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete new imsi enc ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }
		
		ss = hashKsNameD(uname, context);
        file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete new imsi enc ks name with uname");
            DownloadUtils.deleteFile(file.getPath());
        }

        ss = hashKsNameL(pid, context);
        file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete new ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }

        ss = hashKsNameL(uname, context);
        file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete old ks name with username");
            DownloadUtils.deleteFile(file.getPath());
        }

        ss = HashUtils.hash(pid);
        file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete old ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }

        ss = HashUtils.hash(uname);
        file = new File(keyStoreDir + "/" + ss);
        if (file.exists()) {
            SsoLog.info("delete old ks name with username");
            DownloadUtils.deleteFile(file.getPath());
        }
    }

    private static native String d(String uname, String passid, String sourceId, long sqn,
            String traceId);

    public static boolean saveAuthInfo(Context context, String username, String custom,
            String sourceId, long tsExpires, String secret, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSucessD = h(hashKsNameD(username, context), custom,
                sourceId, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        boolean isSucess = isSucessD;
        // Below API 26 the legacy key store names are written as well
        if (Build.VERSION.SDK_INT < 26) {
            h(HashUtils.hash(username), custom, sourceId, tsExpires, secret, tsAcquire,
                    osInfo, secretInfo);
            isSucess = h(hashKsNameL(username, context), custom,
                    sourceId, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        }
        return isSucess;
    }

    private static native boolean h(String uname, String custom, String sourceId,
            long tsExpires, String secret, long tsAcquire, String osInfo, String secretInfo);

    public static boolean saveKsInfo(Context context, String uname, String custom,
            String sourceId, long tsExpires, String ks, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSucessD = f(hashKsNameD(uname, context), custom, sourceId,
                tsExpires, ks, tsAcquire, osInfo, secretInfo);
        boolean isSucess = isSucessD;
        if (Build.VERSION.SDK_INT < 26) {
            f(HashUtils.hash(uname), custom, sourceId, tsExpires, ks, tsAcquire, osInfo,
                    secretInfo);
            isSucess = f(hashKsNameL(uname, context), custom, sourceId,
                    tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSucess;
    }

    public static boolean saveKsInfoExt(Context context, String uname, String custom,
            String sourceId, String ksAlgor, long tsExpires, String ks, long tsAcquire,
            String osInfo, String secretInfo) {
        boolean isSucessD = e(hashKsNameD(uname, context), custom, sourceId,
                ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
        boolean isSucess = isSucessD;
        if (Build.VERSION.SDK_INT < 26) {
            e(HashUtils.hash(uname), custom, sourceId,
                    ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
            isSucess = e(hashKsNameL(uname, context), custom, sourceId,
                    ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSucess;
    }

    public static boolean saveAuthInfoExt(Context context, String username, String custom,
            String sourceId, String ksAlgor, long tsExpires, String secret, long tsAcquire,
            String osInfo, String secretInfo) {
        boolean isSucessD = e(hashKsNameD(username, context), custom, sourceId,
                ksAlgor, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        boolean isSucess = isSucessD;
        if (Build.VERSION.SDK_INT < 26) {
            e(HashUtils.hash(username), custom, sourceId, ksAlgor, tsExpires,
                    secret, tsAcquire, osInfo, secretInfo);
            isSucess = e(hashKsNameL(username, context), custom, sourceId,
                    ksAlgor, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        }
        return isSucess;
    }

    public static String getKsInfo(Context context, String keyName) {
        String passid = LoginStateStore.getPassId(context, keyName);

        if (!TextUtils.isEmpty(passid) && !passid.equals(keyName)) {
            String ksName = KeyHandlerNative.findKsFileName(context, passid);
            if (ksName != null) {
                return KeyHandlerNative.gb(ksName);
            }
        }
        String ksName = KeyHandlerNative.findKsFileName(context, keyName);
        return ksName != null ? KeyHandlerNative.gb(ksName) : null;
    }

    public static String getDecryptedKs(Context context, String keyName) {
        String passid = LoginStateStore.getPassId(context, keyName);
        if (!TextUtils.isEmpty(passid) && !passid.equals(keyName)) {
            String ksName = KeyHandlerNative.findKsFileName(context, passid);
            if (ksName != null) {
                SsoLog.info("gks loaded");
                return KeyHandlerNative.gks(ksName);
            }
        }
        String ksName = KeyHandlerNative.findKsFileName(context, keyName);
        if (ksName != null) {
            SsoLog.info("gks loaded");
            return KeyHandlerNative.gks(ksName);
        }
        return null;
    }

    private static native boolean e(String uname, String custom, String sourceId,
            String ksAlgor, long tsExpires, String secret, long tsAcquire, String osInfo,
            String secretInfo);

    private static native boolean f(String uname, String custom, String sourceId,
            long tsExpires, String ks, long tsAcquire, String osInfo, String secretInfo);

    private static native String gks(String uname);

    public static boolean updateKsInfo(Context context, String uname, String custom,
            String sourceId, long tsExpires, String ks, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSucess = g(hashKsNameD(uname, context), custom, sourceId,
                tsExpires, ks, tsAcquire, osInfo, secretInfo);
        if (Build.VERSION.SDK_INT < 26) {
            g(HashUtils.hash(uname), custom, sourceId, tsExpires, ks,
                    tsAcquire, osInfo, secretInfo);
            isSucess = g(hashKsNameL(uname, context), custom, sourceId,
                    tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSucess;
    }

    private static native boolean g(String uname, String custom, String sourceId,
            long tsExpires, String ks, long tsAcquire, String osInfo, String secretInfo);

    private static native String gb(String uname);

    private static native void b();

    public static String findKsFileName(Context context, String keyName) {
        String fname = null;
        if (!TextUtils.isEmpty(keyName)) {
            String oldFileName = HashUtils.hash(keyName);
            String newFileNameL = hashKsNameL(keyName, context);
            String newFileNameD = hashKsNameD(keyName, context);

            File file = new File(keyStoreDir + "/" + newFileNameD);
            if (file.exists()) {
                fname = newFileNameD;
                SsoLog.info("use new ks name");
            } else {
                file = new File(keyStoreDir + "/" + newFileNameL);
                if (file.exists()) {
                    fname = newFileNameL;
                    SsoLog.info("use new ks name");
                } else {
                    file = new File(keyStoreDir + "/" + oldFileName);
                    if (file.exists()) {
                        fname = oldFileName;
                        SsoLog.info("use old ks name");
                    } else {
                        SsoLog.info("ks not found");
                    }
                }
            }
        }
        return fname;
    }

    private static native String j();

    private static native String s();

    private static native String t();

    private static native String u();

    private static native String v();

    private static native String k();

    private static native String l();

    private static native String m();

    private static native String n();

    private static native String o();

    private static native String p();

    private static native String q();

    private static native String r();
}
