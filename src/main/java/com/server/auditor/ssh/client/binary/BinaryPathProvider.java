/*
 * Builds the per-ABI folder suffix used to find bundled binaries, through one shared instance
 * created on first use.
 */
package com.server.auditor.ssh.client.binary;

import android.os.Build;

/**
 * Names the folder of the bundled binaries that holds the build for this device's processor:
 * the archive keeps one folder per Android ABI, such as "/arm64-v8a/".
 */
public class BinaryPathProvider {

    private static BinaryPathProvider instance;

    public static synchronized BinaryPathProvider getInstance() {
        if (instance == null) {
            instance = new BinaryPathProvider();
        }
        return instance;
    }

    @SuppressWarnings("deprecation")
    public String getPathSuffix() {
        // SUPPORTED_ABIS lists the preferred ABI first; before API 21 only the deprecated CPU_ABI
        // exists.
        String abi = Build.VERSION.SDK_INT >= 21 && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        return "/" + abi + "/";
    }
}
