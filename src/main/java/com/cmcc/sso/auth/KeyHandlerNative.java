/*
 * Java side of a native key store: static methods choose key-store file names in a private
 * directory and pass them to native routines that read, write or query the stored records.
 * loadLibrary must run first, since it sets the shared keyStoreDir that every lookup and deletion
 * builds its paths from, loads the native library and hands that directory to the native side.
 * Each store name is a hash of a user key, either alone or joined with the device's IMSI or device
 * id. Writers below API 26 fill all three names, while readers search them in a fixed order.
 */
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
    /**
     * Set by loadLibrary; until then every path built from it starts with the text null.
     */
    private static String keyStoreDir = null;
    /**
     * Name of the library last loaded in this process, kept across calls so a later loadLibrary
     * reloads only for a newer version.
     */
    private static String loadedLibName = null;

    /**
     * Maps type 1 through 13 to one native method each and Base64-decodes its result into a String
     * with the platform charset; any other type, and any exception thrown while fetching or
     * decoding, gives null.
     */
    public static String getKey(int type) {
        try {
            switch (type) {
            case 1:
                return new String(Base64Util.decode(j()));
            case 2:
                return new String(Base64Util.decode(k()));
            case 3:
                return new String(Base64Util.decode(l()));
            case 4:
                return new String(Base64Util.decode(m()));
            case 5:
                return new String(Base64Util.decode(n()));
            case 6:
                return new String(Base64Util.decode(o()));
            case 7:
                return new String(Base64Util.decode(p()));
            case 8:
                return new String(Base64Util.decode(q()));
            case 9:
                return new String(Base64Util.decode(r()));
            case 10:
                return new String(Base64Util.decode(s()));
            case 11:
                return new String(Base64Util.decode(t()));
            case 12:
                return new String(Base64Util.decode(u()));
            case 13:
                return new String(Base64Util.decode(v()));
            default:
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String getToken(Context context, String uname, String sourceid, long sqn,
            String traceId) {
        // The store is looked up under the pass id first; a user whose file was written under the
        // plain user name is found by the second lookup.
        String passid = LoginStateStore.getPassId(context, uname);
        SsoLog.info("uname[" + uname + "], sourceid[" + sourceid
                + "], sqn[" + sqn + "], passid[" + passid + "].");
        SsoLog.info("traceid: " + traceId);
        String ksName = KeyHandlerNative.findKsFileName(context, passid);
        if (TextUtils.isEmpty(ksName)) {
            SsoLog.debug("trying to find old format ks[not named by passid].");
            ksName = KeyHandlerNative.findKsFileName(context, uname);
            if (TextUtils.isEmpty(ksName)) {
                return null;
            }
        }

        // The found file name goes in the first parameter, while the pass id is passed even when
        // the file was found by user name.
        String tokenRaw = KeyHandlerNative.d(ksName, passid, sourceid, sqn, traceId);
        SsoLog.info("token fetched.");
        // The literal text null is treated like an empty result; a one-character result becomes an
        // empty string after the trim below.
        if (TextUtils.isEmpty(tokenRaw) || "null".equals(tokenRaw)) {
            return null;
        }

        // The native token carries one trailing character that is cut off
        return tokenRaw.substring(0, tokenRaw.length() - 1);
    }

    /**
     * Joins the input with the IMSI before hashing, so the same input gives a different store name
     * under a different IMSI.
     */
    private static String hashKsNameWithImsi(String input, Context context) {
        return HashUtils.hash(input + ErrorMessages.getImsi(context));
    }

    private static String hashKsNameWithDeviceId(String input, Context context) {
        return HashUtils.hash(input + ErrorMessages.getDeviceId(context));
    }

    public static void init() {
        b();
    }

    private static native void a(String ksDir);

    /**
     * Synchronized because it updates the shared static fields and loads the library.
     */
    public static synchronized void loadLibrary(Context context) {
        boolean needReloadLib = true;
        // The KS holds secrets, so it stays in the app's own files, never on shared storage
        keyStoreDir = PathHelper.getInternalDir(context.getFilesDir().getPath());

        String libPath = AssetReader.getLibraryPath(context);
        // The seven characters before ".so" hold the library version
        String libName = libPath.substring(libPath.indexOf(".so") - 7, libPath.indexOf(".so"));

        // The first call always loads; later calls load only when compareVersions ranks the new
        // name above the loaded one, so an equal or older library is not loaded again.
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
        // The directory is handed to the native side on every call, including when no library was
        // loaded.
        a(keyStoreDir);
    }

    /**
     * Removes all six possible store names: the IMSI, device-id and plain hashes, each built from
     * both the pass id and the user name, so no copy survives whichever naming wrote it.
     */
    public static void deleteKeyFiles(Context context, String uname) {
        String pid = LoginStateStore.getPassId(context, uname);
        String ksName = hashKsNameWithImsi(pid, context);
        File file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete new imsi enc ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }
		
        ksName = hashKsNameWithImsi(uname, context);
        file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete new imsi enc ks name with uname");
            DownloadUtils.deleteFile(file.getPath());
        }

        ksName = hashKsNameWithDeviceId(pid, context);
        file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete new ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }

        ksName = hashKsNameWithDeviceId(uname, context);
        file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete old ks name with username");
            DownloadUtils.deleteFile(file.getPath());
        }

        ksName = HashUtils.hash(pid);
        file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete old ks name with passid");
            DownloadUtils.deleteFile(file.getPath());
        }

        ksName = HashUtils.hash(uname);
        file = new File(keyStoreDir + "/" + ksName);
        if (file.exists()) {
            SsoLog.info("delete old ks name with username");
            DownloadUtils.deleteFile(file.getPath());
        }
    }

    private static native String d(String uname, String passid, String sourceId, long sqn,
            String traceId);

    /**
     * isSuccess ends as the result of the last write: on API 26 and above the IMSI-named store,
     * below it the device-id-named one, with the IMSI and plain-hash results there discarded.
     */
    public static boolean saveAuthInfo(Context context, String username, String custom,
            String sourceId, long tsExpires, String secret, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSuccess = h(hashKsNameWithImsi(username, context), custom,
                sourceId, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        // Below API 26 the legacy key store names are written as well
        if (Build.VERSION.SDK_INT < 26) {
            h(HashUtils.hash(username), custom, sourceId, tsExpires, secret, tsAcquire,
                    osInfo, secretInfo);
            isSuccess = h(hashKsNameWithDeviceId(username, context), custom,
                    sourceId, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        }
        return isSuccess;
    }

    private static native boolean h(String uname, String custom, String sourceId,
            long tsExpires, String secret, long tsAcquire, String osInfo, String secretInfo);

    /**
     * Follows the same three-name pattern as saveAuthInfo but through the native f, with the key
     * string in the ks position.
     */
    public static boolean saveKsInfo(Context context, String uname, String custom,
            String sourceId, long tsExpires, String ks, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSuccess = f(hashKsNameWithImsi(uname, context), custom, sourceId,
                tsExpires, ks, tsAcquire, osInfo, secretInfo);
        if (Build.VERSION.SDK_INT < 26) {
            f(HashUtils.hash(uname), custom, sourceId, tsExpires, ks, tsAcquire, osInfo,
                    secretInfo);
            isSuccess = f(hashKsNameWithDeviceId(uname, context), custom, sourceId,
                    tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSuccess;
    }

    /**
     * Same pattern with the extra ksAlgor argument; saveAuthInfoExt below makes identical native
     * calls with its secret in the same position.
     */
    public static boolean saveKsInfoExt(Context context, String uname, String custom,
            String sourceId, String ksAlgor, long tsExpires, String ks, long tsAcquire,
            String osInfo, String secretInfo) {
        boolean isSuccess = e(hashKsNameWithImsi(uname, context), custom, sourceId,
                ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
        if (Build.VERSION.SDK_INT < 26) {
            e(HashUtils.hash(uname), custom, sourceId,
                    ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
            isSuccess = e(hashKsNameWithDeviceId(uname, context), custom, sourceId,
                    ksAlgor, tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSuccess;
    }

    public static boolean saveAuthInfoExt(Context context, String username, String custom,
            String sourceId, String ksAlgor, long tsExpires, String secret, long tsAcquire,
            String osInfo, String secretInfo) {
        boolean isSuccess = e(hashKsNameWithImsi(username, context), custom, sourceId,
                ksAlgor, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        if (Build.VERSION.SDK_INT < 26) {
            e(HashUtils.hash(username), custom, sourceId, ksAlgor, tsExpires,
                    secret, tsAcquire, osInfo, secretInfo);
            isSuccess = e(hashKsNameWithDeviceId(username, context), custom, sourceId,
                    ksAlgor, tsExpires, secret, tsAcquire, osInfo, secretInfo);
        }
        return isSuccess;
    }

    /**
     * A pass id that is non-empty and differs from keyName is tried first; if no file exists under
     * it, the lookup falls back to keyName itself, and null comes back when neither has a store.
     */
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

    /**
     * Follows the same pass-id-then-keyName search as getKsInfo but reads through gks and logs
     * each hit.
     */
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

    /**
     * Same three-name write pattern, through g; the returned flag follows the same last-write rule
     * as saveAuthInfo.
     */
    public static boolean updateKsInfo(Context context, String uname, String custom,
            String sourceId, long tsExpires, String ks, long tsAcquire, String osInfo,
            String secretInfo) {
        boolean isSuccess = g(hashKsNameWithImsi(uname, context), custom, sourceId,
                tsExpires, ks, tsAcquire, osInfo, secretInfo);
        if (Build.VERSION.SDK_INT < 26) {
            g(HashUtils.hash(uname), custom, sourceId, tsExpires, ks,
                    tsAcquire, osInfo, secretInfo);
            isSuccess = g(hashKsNameWithDeviceId(uname, context), custom, sourceId,
                    tsExpires, ks, tsAcquire, osInfo, secretInfo);
        }
        return isSuccess;
    }

    private static native boolean g(String uname, String custom, String sourceId,
            long tsExpires, String ks, long tsAcquire, String osInfo, String secretInfo);

    private static native String gb(String uname);

    private static native void b();

    /**
     * Returns a bare file name, not a path, or null for an empty keyName or when no file exists.
     * The IMSI name wins over the device-id name, which wins over the plain hash, so after a save
     * below API 26 all three exist and the IMSI one is chosen.
     */
    public static String findKsFileName(Context context, String keyName) {
        String fname = null;
        if (!TextUtils.isEmpty(keyName)) {
            String oldFileName = HashUtils.hash(keyName);
            String newFileNameWithDeviceId = hashKsNameWithDeviceId(keyName, context);
            String newFileNameWithImsi = hashKsNameWithImsi(keyName, context);

            File file = new File(keyStoreDir + "/" + newFileNameWithImsi);
            if (file.exists()) {
                fname = newFileNameWithImsi;
                SsoLog.info("use new ks name");
            } else {
                file = new File(keyStoreDir + "/" + newFileNameWithDeviceId);
                if (file.exists()) {
                    fname = newFileNameWithDeviceId;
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
