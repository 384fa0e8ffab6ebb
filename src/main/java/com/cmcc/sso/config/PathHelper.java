/*
 * Builds the SSO paths under a given root and creates each directory on the way, so callers can
 * write into a returned path at once. An existing directory does no harm, because mkdirs is simply
 * run again.
 */
package com.cmcc.sso.config;

import java.io.File;

/**
 * Where the SSO kit keeps its files under a storage root (the external storage or the app's
 * files directory).
 */
public final class PathHelper {
    public static final String SDK_VERSION = "1.0.0";

    public static String getSsoDir(String root) {
        return makeDir(root + "/cmccsso");
    }

    /** The settings file. */
    public static String resolve(String root) {
        return getSsoDir(root) + "/config.xml";
    }

    /** The key store directory. */
    public static String getInternalDir(String root) {
        return makeDir(getSsoDir(root) + "/ks");
    }

    private static String makeDir(String path) {
        new File(path).mkdirs();
        return path;
    }
}
