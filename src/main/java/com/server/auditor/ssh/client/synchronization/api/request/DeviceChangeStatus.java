/*
 * Request body that carries a single flag, written by Gson as is_active.
 */
package com.server.auditor.ssh.client.synchronization.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of PUT mobile_device/current: whether this device is active for the account.
 */
public class DeviceChangeStatus {

    @Expose
    @SerializedName("is_active")
    private boolean mIsActive;

    /**
     * Immutable after construction; a new object is built for each status change.
     */
    public DeviceChangeStatus(boolean isActive) {
        mIsActive = isActive;
    }

    public boolean isActive() {
        return mIsActive;
    }
}
