/*
 * Stores typed settings as strings in one XML file through XmlConfigFile, resolving the file path
 * before every call. Each put turns its value into text, and each get parses the stored text back
 * or returns the caller's default when nothing non-empty is stored. All methods are synchronized
 * on the class, so calls in this process run one at a time on the path initPath left.
 */
package com.cmcc.sso.support;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.sso.config.PathHelper;

import java.io.File;

public final class ConfigStore {
    /**
     * Resolved file path shared by every call; it stays null until the first initPath.
     */
    private static String cachePath = null;

    public static synchronized void clear(Context context) {
        initPath(context);
        XmlConfigFile.clearFile(cachePath);
    }

    public static synchronized void putLong(Context context, String key, long value) {
        initPath(context);
        XmlConfigFile.writeValue(cachePath, key, value + "");
    }

    public static synchronized void putString(Context context, String key, String value) {
        initPath(context);
        XmlConfigFile.writeValue(cachePath, key, value);
    }

    public static synchronized void putBoolean(Context context, String key, boolean value) {
        initPath(context);
        XmlConfigFile.writeValue(cachePath, key, value + "");
    }

    /**
     * Example: a stored "42" returns 42. Stored text that is not a decimal long makes Long.valueOf
     * throw NumberFormatException out of this method.
     */
    public static synchronized long getLong(Context context, String key, long defaultValue) {
        initPath(context);
        String str = XmlConfigFile.readValue(cachePath, key);
        if (!TextUtils.isEmpty(str))
            defaultValue = Long.valueOf(str).longValue();
        return defaultValue;
    }

    public static synchronized String getString(Context context, String key, String defaultValue) {
        initPath(context);
        String str = XmlConfigFile.readValue(cachePath, key);
        if (!TextUtils.isEmpty(str))
            defaultValue = str;
        return defaultValue;
    }

    /**
     * Keeps the cached path while its file exists. Otherwise it resolves the path again,
     * preferring external storage and falling back to the app's files directory, so a deleted file
     * picks a location afresh on the next call.
     */
    private static synchronized void initPath(Context context) {
        if (cachePath == null || !new File(cachePath).exists()) {// 不存在要新建
            if (cachePath != null) {
                SsoLog.debug("config file not exists, try creating...");
            }

            if (DownloadUtils.isExternalStorageAvailable(context)) {
                cachePath = PathHelper.resolve(Environment.getExternalStorageDirectory().getPath());
            } else {
                cachePath = PathHelper.resolve(context.getFilesDir().getPath());
            }
        }
    }

    /**
     * Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
     * returns false rather than the default.
     */
    public static synchronized boolean getBoolean(Context context, String key, boolean defaultValue) {
        initPath(context);
        String str = XmlConfigFile.readValue(cachePath, key);
        if (!TextUtils.isEmpty(str))
            defaultValue = Boolean.valueOf(str).booleanValue();
        return defaultValue;
    }
}
