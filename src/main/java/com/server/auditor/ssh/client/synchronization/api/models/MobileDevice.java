/*
 * Captures the device token, OS release, platform and app version once, at construction, for the
 * sync headers. A new instance is needed to pick up changed values.
 */
package com.server.auditor.ssh.client.synchronization.api.models;

import android.os.Build;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.util.AppUtils;

/**
 * The device fields sent in the X-SA-DEVICE-* headers of every sync request.
 */
public class MobileDevice {

    private final String mToken;
    private final String mOsVersion;
    private final String mType;
    private final String mAppVersion;

    public MobileDevice() {
        AdapterRegistry registry = AdapterRegistry.getInstance();
        // nullToEmpty keeps every field non-null, so a missing Android id or app version becomes
        // an empty header value, not null.
        mToken = AppUtils.nullToEmpty(registry.getAndroidId());
        mOsVersion = AppUtils.nullToEmpty(Build.VERSION.RELEASE);
        // The device type is always the constant "android".
        mType = "android";
        mAppVersion = AppUtils.nullToEmpty(registry.getAppVersion());
    }

    public String getToken() {
        return mToken;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getType() {
        return mType;
    }

    public String getAppVersion() {
        return mAppVersion;
    }
}
