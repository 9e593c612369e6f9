package com.server.auditor.ssh.client.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class MarketLinks {

    /**
     * Builds a Play Store deep link for this app; if the package lookup fails, the id is left
     * empty rather than throwing.
     */
    public static String getMarketUrl(Context context) {
        String packageName = "";
        try {
            packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "market://details?id=" + packageName;
    }
}
